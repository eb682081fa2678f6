/*
 * Builds a discovery tab with an auto-sliding image carousel of ads and a grid of products, each
 * linked to a page opened in OpenUrlActivity. Content is drawn first from JSON arrays cached in
 * local text files, then refreshed by two Volley POST requests whose XML bodies differ only in a
 * type element. A successful response, with status 1, passes its data array back into the same
 * parse method, which redraws the view and rewrites the cache file. The carousel advances through
 * a single-thread scheduled executor that posts a message every four seconds to mHandler, which
 * moves the ViewPager on by one page; startPlay and stopPlay own that executor.
 */
package com.evmelin.wclm1010.UI.main;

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
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1010.adapter.AdsViewPagerAdapter;
import com.evmelin.wclm1010.adapter.GridViewAdapter;
import com.evmelin.wclm1010.mode.GridItemInfo;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFragment extends Fragment {

    private static final String TAG = "FindFragment";
    /**
     * Root view kept across onCreateView calls so widgets and listeners are set up only once.
     */
    private View mView;

    private ViewPager mLuboAdsViewPager;
    private AdsViewPagerAdapter mAdsViewPagerAdapter;
    private TextView mTitle;
    private FileUtils mFileUtils;

    private GridView mgvProductListView;
    private GridViewAdapter mGridViewAdapter;
    private List<GridItemInfo> mGridItemInfos = new ArrayList<>();

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Created on first onActivityCreated and reused afterwards.
     */
    RequestQueue mRequestQueue = null;

    //轮播图广告连接
    private ArrayList<String> mlbImageToUrls = new ArrayList<>();
    private List<String> mlbImageUrls = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileUtils = new FileUtils();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A cached view is detached from its former parent because a View can have only one
        // parent.
        if(mView == null){
            mView =  inflater.inflate(R.layout.fragment_find, null);

            mLuboAdsViewPager = (ViewPager)mView.findViewById(R.id.ads_commend_vp);

            mTitle = (TextView)mView.findViewById(R.id.tv_title);
            mTitle.setText("发现");

            mgvProductListView = (GridView)mView.findViewById(R.id.gv_product_list);
            initListener();
        }else{
            ViewGroup vp = (ViewGroup)mView.getParent();
            if(vp != null)
                vp.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getActivity());


        // Cached content is drawn before the network requests go out, so the tab is filled even
        // when requests fail, since the error listeners do nothing.
        getlbAdsFromLocal(null);
        getProductListFromLocal(null);
        request_advert();
        request_product_list();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPlay();
    }

    private void initListener(){
        mgvProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid item carries its own title and link, which are passed to
                // OpenUrlActivity as extras.
                GridItemInfo info = (GridItemInfo) adapterView.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), OpenUrlActivity.class);
                intent.putExtra("title",info.getTitle());
                intent.putExtra("url",info.getImageToUrl());

                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Parses carousel entries from dataArr, or from the cache file when dataArr is null. Entries
     * with an empty "img" are skipped, so image and link lists keep the same indices. A missing
     * cache file ends the method with nothing drawn.
     */
    private void getlbAdsFromLocal(JSONArray dataArr){

        JSONArray array = null;
        /**从本地读取旧数据*/
        if(dataArr == null){
            try{
                String oldTxt = mFileUtils.readTxt(Common.getDialImageDirPath(),Common.mCommendTxtFileName);
                if(oldTxt == null)
                    return;
                Log.i(TAG,"本地读取 = " + oldTxt,true);
                array = new JSONArray(oldTxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            array = dataArr;
        }

        try {
            ArrayList<String> imageUrlList = new ArrayList<>();
            mlbImageToUrls.clear();

            for(int i = 0;i < array.length();i++){
                JSONObject infoData = array.getJSONObject(i);

                if(infoData.getString("img").equals(""))
                    continue;

                String imgUrl = infoData.getString("img");
                String url = infoData.getString("url");
                imageUrlList.add(imgUrl);
                mlbImageToUrls.add(url);
                Log.i(TAG,"imgUrl = " + imgUrl,true);
            }

            if(imageUrlList.size() > 0){
                // The view is only updated when at least one image exists, so an empty array keeps
                // the carousel that was already on screen.
                mlbImageUrls = imageUrlList;
                // The first load creates the adapter with the link list; later loads hand only the
                // new image list to the adapter, while the link list object it was given is
                // refilled in place.
                if(mAdsViewPagerAdapter == null){
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(imageUrlList,mlbImageToUrls,getActivity());
                    mLuboAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    // Autoplay is restarted after each update so only one timer drives the
                    // carousel.
                    startPlay();
                }else{
                    mAdsViewPagerAdapter.setImageUrlList(imageUrlList);
                    startPlay();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only network data is written to the cache; a cache read is not saved back.
        if(dataArr != null){
            try{
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(),
                        Common.mCommendTxtFileName,array.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same cache-or-network flow as the carousel, but each entry becomes a GridItemInfo with "des"
     * used as its title.
     */
    private void getProductListFromLocal(JSONArray dataArr){
        JSONArray array = null;
        if(dataArr == null){
            try{
                String oldTxt = mFileUtils.readTxt(Common.getDialImageDirPath(),Common.mProductTxtFileName);
                if(oldTxt == null)
                    return;
                Log.i(TAG,"产品列表 本地读取 = " + oldTxt,true);
                array = new JSONArray(oldTxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            array = dataArr;
        }
        try {
            // The shared list is cleared before refilling, so a response with no usable entries
            // empties the grid.
            mGridItemInfos.clear();

            for(int i = 0;i < array.length();i++){
                JSONObject infoData = array.getJSONObject(i);

                if(infoData.getString("img").equals(""))
                    continue;

                GridItemInfo itemInfo = new GridItemInfo();

                String imgUrl = infoData.getString("img");
                String url = infoData.getString("url");
                String title = infoData.getString("des");

                itemInfo.setImageToUrl(url);
                itemInfo.setImageUrl(imgUrl);
                itemInfo.setTitle(title);

                mGridItemInfos.add(itemInfo);
                Log.i(TAG," 产品列表 imgUrl = " + imgUrl,true);
            }

            // A non-empty list gets a new adapter; an empty one tells the existing adapter its
            // backing list is now empty.
            if(mGridItemInfos.size() > 0){
                mGridViewAdapter = new GridViewAdapter(getActivity(),mGridItemInfos);
                mgvProductListView.setAdapter(mGridViewAdapter);
            }else if(mGridViewAdapter != null){
                mGridViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(dataArr != null){
            try{
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(),
                        Common.mProductTxtFileName,array.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void request_advert(){
        // Volley's cache is cleared first so the response comes from the server and not from an
        // earlier cached reply.
        mRequestQueue.getCache().clear();

        // Ads and products share this URL; only the type element in the body tells the server
        // which list to return.
        String url = Common.submitQueryPicPath();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                    try{
                        if(jsonObject == null)
                            return;

                        // Only status 1 is treated as success; any other status keeps the content
                        // already shown.
                        if(jsonObject.getInt("status") == 1){
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            getlbAdsFromLocal(dataArr);

                            Log.i(TAG,"广告信息 = " + dataArr.toString(),true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){

            @Override
            public byte[] getBody() {
                // The request body is XML instead of the JSON a JsonObjectRequest would send,
                // built from the static user id and phone in Common.
                String strrequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>commentation_pic</type><uid>"
                        +Common.mInfoId+"</uid><phone>"+Common.myPhone+"</phone></data>";
                byte[] body = null;
                try{
                    body = strrequest.getBytes("utf-8");
                } catch (Exception e) {
                    // Falls back to the platform default charset if UTF-8 encoding throws.
                    body = strrequest.getBytes();
                }
                return body;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    private void request_product_list() {
        mRequestQueue.getCache().clear();

        String url = Common.submitQueryPicPath();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // The raw response is logged before being parsed.
                        Log.i(TAG,jsonObject.toString(),true);
                        if(jsonObject == null)
                            return;
                        try{
                            if(jsonObject.getInt("status") == 1){
                                JSONArray dataArr = jsonObject.getJSONArray("data");
                                // Redraws the grid and saves the array as the new product cache.
                                getProductListFromLocal(dataArr);

                                Log.i(TAG,"产品列表 = " + dataArr.toString(),true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){

            @Override
            public byte[] getBody() {
                String strrequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>product_list_pic</type><uid>"
                        +Common.mInfoId+"</uid><phone>"+Common.myPhone+"</phone></data>";
                byte[] body = null;
                try{
                    body = strrequest.getBytes("utf-8");
                } catch (Exception e) {
                    body = strrequest.getBytes();
                }
                return body;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     * Handler tied to the looper of the thread that builds the fragment; each message moves the
     * carousel one page forward, so page changes happen on that thread and not on the executor's
     * thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLuboAdsViewPager.setCurrentItem(mLuboAdsViewPager.getCurrentItem() + 1);
        }
    };

    /**
     * Runs on the executor's thread and only sends a message, leaving the ViewPager change to
     * mHandler.
     */
    private class SlideShowTask implements Runnable{

        @Override
        public void run() {
            synchronized (mLuboAdsViewPager){
                mHandler.obtainMessage().sendToTarget();
            }
        }
    }

    private void startPlay(){
        // Any earlier executor is shut down so repeated calls never leave two timers advancing the
        // carousel.
        if(scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
        // With no view there is nothing to animate; the next cache or network update after the
        // view is rebuilt calls startPlay again.
        if(getView() == null) //界面已销毁，重建时再播放
            return;

        scheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        // First slide change comes one second after start, then one every four seconds.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1,
                4, TimeUnit.SECONDS);
    }

    private void stopPlay(){
        // Shutdown stops further scheduled runs; startPlay makes a new executor the next time it
        // is needed.
        if(scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
    }

}
