/*
 * Shows a discovery page with an auto-rotating banner ViewPager and a grid of products; tapping a
 * product opens its URL in OpenUrlActivity. When the activity is created, both views are first
 * filled from JSON cached in text files. Then two Volley POST requests with XML bodies are sent; a
 * response with status 1 re-renders through the same methods, which also overwrite the cache. The
 * banner advances one page every 4 seconds: a single-thread scheduler posts an empty message, and
 * mHandler's handleMessage moves the pager forward. startPlay replaces any running scheduler, and
 * stopPlay shuts it down in onDestroyView.
 */
package com.evmelin.szdh1004.UI.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.OpenUrlActivity;
import com.evmelin.szdh1004.adapter.AdsViewPagerAdapter;
import com.evmelin.szdh1004.adapter.GridViewAdapter;
import com.evmelin.szdh1004.mode.GridItemInfo;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.FileUtils;
import com.evmelin.szdh1004.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现页面
 *
 */

public class FindFragment extends Fragment{
    private static final String TAG = "FindFragment";
    private View mView;
    private GridView mgvProductListView;
    private ViewPager mLuboAdsViewPager;
    private GridViewAdapter mGridViewAdapter;

    private List<GridItemInfo> mGridItemInfos = new ArrayList<>();

    private AdsViewPagerAdapter mAdsViewPagerAdapter;

    private TextView mTitle;

    /**
     * Created lazily in onActivityCreated and reused by both requests.
     */
    RequestQueue mRequestQueue = null;

    private FileUtils mFileUtils;

    /**
     * Target URLs of the banners, kept index-aligned with the image list built in the same loop.
     */
    private ArrayList<String> mlbImageToUrls = new ArrayList<>();
    private List<String> mlbImageUrls = new ArrayList<>();

     /**
      * At most one scheduler is live at a time, because startPlay shuts the previous one down
      * before creating another.
      */
     private ScheduledExecutorService scheduledExecutorService;
    /**
     * Handler() binds to the Looper of the thread constructing the fragment. Each message advances
     * the pager by exactly one item.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLuboAdsViewPager.setCurrentItem(mLuboAdsViewPager.getCurrentItem()+1);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileUtils = new FileUtils();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated and wired once; later calls reuse mView after detaching it from its previous
        // parent.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_find, null);

            mLuboAdsViewPager = (ViewPager) mView.findViewById(R.id.ads_commend_vp);
            mTitle = (TextView) mView.findViewById(R.id.tv_title);
            mTitle.setText("发现");
            mgvProductListView = (GridView)mView.findViewById(R.id.gv_product_list);
            initListener();
        }else{
            ViewGroup vp = (ViewGroup) mView.getParent();
            if (vp != null) {
                vp.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(getActivity());
        }
        // A null argument means "read from the cache file", so cached content appears before the
        // network replies.
        getlbAdsFromLocal(null);

        getProductListFromLocal(null);

        // Both requests go to the same URL and differ only in the type element of their XML
        // bodies.
        request_advert();
        request_product_list();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the banner timer together with the view. startPlay's getView() check prevents a
        // late response from restarting it without a view.
        stopPlay();
    }

    private void initListener() {
        mgvProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the grid adapter; its title and target URL are passed as the
                // "title" and "url" extras.
                GridItemInfo gridItemInfo = (GridItemInfo) parent.getItemAtPosition(position);
                Intent openUrlIntent = new Intent(getActivity(), OpenUrlActivity.class);
                openUrlIntent.putExtra("title", gridItemInfo.getTitle());
                openUrlIntent.putExtra("url", gridItemInfo.getImageToUrl());
                getActivity().startActivity(openUrlIntent);
            }
        });
    }

    private void getlbAdsFromLocal(JSONArray jsonArray){
        // 只有服务器返回的数据才保存到本地
        boolean fromServer = jsonArray != null;
        if(jsonArray == null){
            try{
                String txt_str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
                // A missing cache file means nothing to show yet, so the method returns without
                // touching the banner.
                if(txt_str == null){
                    return;
                }
                Log.i(TAG, "本地读取 = "+txt_str, true);
                // If parsing fails, jsonArray stays null, the loop below throws, the outer catch
                // logs it, and the banner is left unchanged.
                jsonArray = new JSONArray(txt_str);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            ArrayList<String> imageList = new ArrayList<>();
            mlbImageToUrls.clear();
            // Entries with an empty img are skipped in both lists, so each image index still
            // matches its URL index. A missing key throws and aborts the rest of the parse.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject infoObj = jsonArray.getJSONObject(i);
                String imageUrl = infoObj.getString("img");

                if (imageUrl.equals("")) {
                    continue;
                }
                String openURL = infoObj.getString("url");
                imageList.add(imageUrl);
                mlbImageToUrls.add(openURL);
                Log.i(TAG, "imgUrl = "+imageUrl,true);
            }

            // Only a non-empty result replaces the banner. The adapter is created once and
            // afterwards only receives the new image list, and each call restarts the timer.
            if(imageList.size() > 0){
                mlbImageUrls = imageList;
                if(mAdsViewPagerAdapter == null){
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(imageList, mlbImageToUrls, getActivity());
                    mLuboAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    startPlay();
                }else{
                    mAdsViewPagerAdapter.setImageUrlList(imageList);
                    startPlay();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // 保存本地

        if(fromServer){
            try{
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mCommendTxtFileName, jsonArray.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private void getProductListFromLocal(JSONArray jsonArray){
        // 只有服务器返回的数据才保存到本地
        boolean fromServer = jsonArray != null;
        if(jsonArray == null){
            try{
                String txt_str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mProductTxtFileName);
                if(txt_str == null){
                    return;
                }
                Log.i(TAG, "产品列表 本地读取 = "+txt_str, true);
                jsonArray = new JSONArray(txt_str);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try{
            // The list is cleared before parsing. If no usable entries remain, an existing adapter
            // is notified so the grid empties; a non-empty result installs a new adapter.
            mGridItemInfos.clear();
            for(int i=0;i<jsonArray.length(); i++){
                JSONObject infoObject = jsonArray.getJSONObject(i);
                String oriUrl = infoObject.getString("img");
                if(oriUrl.equals("")){
                    continue;
                }

                GridItemInfo gridItemInfo = new GridItemInfo();

                // Reads img a second time for the same value already checked above.
                String urlImage = infoObject.getString("img");
                String urlToOpen = infoObject.getString("url");
                String imageTitle = infoObject.getString("des");
                gridItemInfo.setImageToUrl(urlToOpen);
                gridItemInfo.setImageUrl(urlImage);
                gridItemInfo.setTitle(imageTitle);
                mGridItemInfos.add(gridItemInfo);
                Log.i(TAG, " 产品列表 imgUrl = "+urlImage,true);

            }

            if(mGridItemInfos.size() > 0){
                mGridViewAdapter = new GridViewAdapter(getActivity(), mGridItemInfos);
                mgvProductListView.setAdapter(mGridViewAdapter);
            }else if(mGridViewAdapter != null){
                mGridViewAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // 保存本地

        if(fromServer){
            try{
                // Same caching rule as the banner: only server arrays are written, under the
                // product file name.
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mProductTxtFileName, jsonArray.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void request_advert(){

        // Clears the whole Volley cache before queueing, so this request is not answered from a
        // cached response.
        mRequestQueue.getCache().clear();
        String requestURL = Common.submitQueryPicPath();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // Only status 1 counts as success; its data array is rendered and
                            // cached. Other statuses and network errors are ignored, so the cached
                            // content stays on screen.
                            if(response != null && response.getInt("status") == 1){
                                JSONArray dataArr = response.getJSONArray("data");
                                getlbAdsFromLocal(dataArr);
                                Log.i(TAG, "广告信息 = "+dataArr.toString(), true);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // The request body is an XML document carrying the query type, Common.mInfoId and
            // Common.myPhone. It is encoded as UTF-8, falling back to the platform default charset
            // if that fails.
            @Override
            public byte[] getBody() {
                byte[] body = null;
                String bodyStr = "";
                String queryType = "commentation_pic";
                bodyStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>" + queryType + "</type><uid>" + Common.mInfoId + "</uid><phone>"+Common.myPhone+"</phone></data>";
                try {
                    body = bodyStr.getBytes("utf-8");
                }catch (Exception e){
                    body = bodyStr.getBytes();
                }
                return body;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    private void request_product_list(){
        // Same cache clearing as the banner request; the two requests share the URL and the cache.
        mRequestQueue.getCache().clear();
        String requestURL = Common.submitQueryPicPath();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, response.toString(), true);
                        if(response != null){
                            try{
                                // A status of 1 sends the data array to getProductListFromLocal,
                                // which renders and caches it.
                                if(response.getInt("status") == 1){
                                    JSONArray dataArr = response.getJSONArray("data");
                                    getProductListFromLocal(dataArr);
                                    Log.i(TAG, "产品列表 = "+dataArr.toString(), true);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Same body format as the banner request, with product_list_pic as the type.
            @Override
            public byte[] getBody() {
                byte[] body = null;
                String bodyStr = "";
                String queryType = "product_list_pic";
                bodyStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>" + queryType + "</type><uid>" + Common.mInfoId + "</uid><phone>"+Common.myPhone+"</phone></data>";

                try {
                    body = bodyStr.getBytes("utf-8");
                }catch (Exception e){
                    body = bodyStr.getBytes();
                }
                return body;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     * Runs on the scheduler thread and only posts a message, so the pager itself is changed on
     * mHandler's thread.
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            synchronized (mLuboAdsViewPager) {
                mHandler.obtainMessage().sendToTarget();
            }
        }

    }

    /**
     * 开始轮播图切换,4s一次
     */
    private void startPlay() {
        // Shutting down the old scheduler keeps timers from stacking when both the cache load and
        // the server response call startPlay. Example: after the cache, one timer runs; the
        // response replaces it with a new one.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        // Without a view there is nothing to rotate, so no scheduler is started. The old one has
        // already been shut down above.
        if (getView() == null) { // 界面已销毁, 重建时再播放
            return;
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first page change comes 1 second after start, then every 4 seconds.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);

    }
    /**
     * 停止轮播图切换
     */
    private void stopPlay() {
        // shutdown stops further ticks, but a message already posted can still advance the pager
        // once.
        if(scheduledExecutorService != null){
            scheduledExecutorService.shutdown();
        }
    }
}
