/*
 * Runs a phone dialer tab. Keypad presses append digits to a number field and search the shared
 * contact list, either by number or by keypad letters against pinyin initials, and the matches
 * show in the list. With the field empty, the list shows the device call log instead, loaded
 * through a CursorLoader and merged to one row per number. An image banner, advanced on a timer
 * through a Handler, and a scrolling text line are filled from two server requests, and the banner
 * data is cached in a local text file. A floating call bar placed in the main activity's tab bar
 * starts calls by filling Common's static call fields before opening SelectCallActivity.
 * onViewCreated binds the views and starts the loader before onActivityCreated creates the request
 * queue, preferences and system services that the ad requests and playTone rely on.
 */
package com.evmelin.szdh1004.UI.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.szdh1004.MainActivity;
import com.evmelin.szdh1004.MyApplication;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.DialSetActivity;
import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.adapter.AdsViewPagerAdapter;
import com.evmelin.szdh1004.adapter.CallLogAdapter;
import com.evmelin.szdh1004.adapter.ContactAdapter;
import com.evmelin.szdh1004.mode.CallLogInfo;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.request.RequestTaskInterface;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.FileUtils;
import com.evmelin.szdh1004.tools.Log;
import com.evmelin.szdh1004.tools.Preferences;
import com.evmelin.szdh1004.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,RequestTaskInterface{
    private static final String TAG = "CallLogFragment";
    private EditText metCallNum;
    private LinearLayout mKey_del;
    private LinearLayout mDial;
    private ListView mCallLogListView;
    private RelativeLayout mDialCallBar;             //拨打电话Bar
    /**
     * Rebuilt by onLoadFinished with one entry per raw number, and shown through mCallLogAdapter
     * whenever the number field is empty.
     */
    private ArrayList<CallLogInfo> mCallLogList = new ArrayList<>();
    private CallLogAdapter mCallLogAdapter;
    private LoaderManager mLoaderManager;
    /**
     * Id of the single call-log loader; onCreateLoader ignores it and always builds the same
     * query.
     */
    private int CALLLOG_LOADER_MANAGER_ID = 1000;
    /**
     * Shared contact list taken from MyApplication in onActivityCreated; queryContact reads it, so
     * it must be set before the first key press.
     */
    private ArrayList<ContactInfo> mContactInfoList;
    /**
     * Cleared and refilled in place by every queryContact call; each new ContactAdapter is built
     * over this same list object.
     */
    private ArrayList<ContactInfo> mSearchContactInfoList = new ArrayList<>();
    /**
     * Kept across onCreateView calls so the fragment reuses one inflated layout instead of
     * inflating a new one.
     */
    private View mView;
    private ImageView mivAddContact;
    private RequestQueue mRequestQueue = null;        //volley请求队列
    /**
     * Guards creation of mToneGenerator in initTone and its use in playTone.
     */
    private Object mToneGeneratorLock = new Object();
    private Vibrator mVibrator = null;
    private static final boolean isAutoPlay = true;
    /**
     * Maps keypad characters to DTMF tone constants; the delete key plays "*" and the settings key
     * plays "#".
     */
    private static final HashMap<String, Integer> mToneMap = new HashMap<String, Integer>();
    private static boolean mDTMFToneEnabled;
    /**
     * Length in milliseconds of both the key vibration and the key tone.
     */
    private static final int DTMF_DURATION_MS = 120;
    /**
     * Static reference to the most recent instance, set in onCreate and returned by getInstance.
     */
    private static CallLogFragment mInstance;
    /**
     * Keypad letters for digits 2 to 9 only; "0" and "1" have no entry, so either one ends a
     * pinyin match in queryContact.
     */
    private HashMap<String, String> mNumberToAlpha = new HashMap<>();
    private AudioManager mAudioManager;
    private Preferences mPreferences;
    private ToneGenerator mToneGenerator;          //一个管理DTMF声音的类

    private TextView mtvAdsMarquee;         //广告滚动条

    private ViewPager mDialAdsViewPager;    //广告图片
    private AdsViewPagerAdapter mAdsViewPagerAdapter;
    private int mPosition = 0;
    /**
     * Link URLs at the same index as the banner images; cleared and refilled in place by
     * getAdsFromLocal.
     */
    private ArrayList<String> mImageToUrls = new ArrayList<>();
    private List<String> mImageUrls = new ArrayList<>();
    private FileUtils mFileUtils;
    private static final int TIME_INTERVAL = 5;     //默认轮播时间 = 5s
    /**
     * Replaced by every startPlay and shut down by stopPlay; it runs SlideShowTask off the UI
     * thread.
     */
    private ScheduledExecutorService scheduledExecutorService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent because initView adds it to the main activity's tab bar rather
        // than to this fragment's layout.
        mDialCallBar = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.include_dial_call,null);
        mDialCallBar.setTag("DialCallBar");
        mInstance = this;
        mFileUtils = new FileUtils();
        // Runs in onCreate, where getActivity() already returns the host; any failure there only
        // turns key tones off.
        initTone();
        // Standard phone keypad letters used for first-letter matching; for example, "9" matches a
        // syllable starting with W, X, Y or Z.
        mNumberToAlpha.put("2", "ABC");
        mNumberToAlpha.put("3", "DEF");
        mNumberToAlpha.put("4", "GHI");
        mNumberToAlpha.put("5", "JKL");
        mNumberToAlpha.put("6", "MNO");
        mNumberToAlpha.put("7", "PQRS");
        mNumberToAlpha.put("8", "TUV");
        mNumberToAlpha.put("9", "WXYZ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the reused mView is detached from its old container;
        // otherwise adding it again would throw.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_tab_dial,null);
        } else {
            ViewGroup vp = (ViewGroup) mView.getParent();
            if (vp != null) {
                vp.removeView(mView);
            }

        }
        return mView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null list view means first creation. initView looks views up through getActivity(), so
        // this fragment's layout must already be in the activity's hierarchy.
        if (mCallLogListView == null) {
            initView();
            mLoaderManager = getLoaderManager();
            // Starts the call-log query; results arrive in onLoadFinished, and later changes to
            // the data are delivered there again.
            mLoaderManager.initLoader(CALLLOG_LOADER_MANAGER_ID, null, this);  //注册观察者
            Log.i(TAG, "onViewCreated",true);
        }else {
            // On a re-created view, the call bar is restored if digits remain, the keypad is reset
            // to the shown "up" state, and the banner timer is restarted.
            if (metCallNum.getText().toString().length() > 0) {
                showDialCallBar(true);
            }

            mDial.setTag("up");
            mDial.setVisibility(View.VISIBLE);
            showAds(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContactInfoList = MyApplication.getInstance().mContactInfoList;
        // The queue is created once; on later calls only its cached responses are dropped, so the
        // requests below fetch fresh data.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getActivity());
        }else {
            mRequestQueue.getCache().clear();
        }

        if (mPreferences == null) {
            mPreferences = new Preferences(getActivity());
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        if (mVibrator == null) {
            mVibrator = (Vibrator)getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        }
       //获取广告信息
        getAdsFromLocal(null);
        request_advert();
        request_ads_word();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the slideshow thread so it no longer posts page changes once the view is gone.
        stopPlay();
    }


    static {
        // Each key maps to its DTMF constant; there are no "*" or "#" keys, but those tones are
        // reused for the delete and settings keys.
        mToneMap.put("1", ToneGenerator.TONE_DTMF_1);
        mToneMap.put("2", ToneGenerator.TONE_DTMF_2);
        mToneMap.put("3", ToneGenerator.TONE_DTMF_3);
        mToneMap.put("4", ToneGenerator.TONE_DTMF_4);
        mToneMap.put("5", ToneGenerator.TONE_DTMF_5);
        mToneMap.put("6", ToneGenerator.TONE_DTMF_6);
        mToneMap.put("7", ToneGenerator.TONE_DTMF_7);
        mToneMap.put("8", ToneGenerator.TONE_DTMF_8);
        mToneMap.put("9", ToneGenerator.TONE_DTMF_9);
        mToneMap.put("0", ToneGenerator.TONE_DTMF_0);
        mToneMap.put("*", ToneGenerator.TONE_DTMF_S);
        mToneMap.put("#", ToneGenerator.TONE_DTMF_P);
    }

    public static CallLogFragment getInstance() {
        // Returns null until some instance has run onCreate.
        return mInstance;
    }

    private void initView(){
        metCallNum = (EditText)getActivity().findViewById(R.id.et_call_num);
        // Keeps the field from taking focus, so the number changes only through the keypad
        // handlers below.
        metCallNum.setFocusable(false);

        //广告滚动条
        mtvAdsMarquee = (TextView)getActivity().findViewById(R.id.tv_ads_marquee);

        // Digits 0 to 9, settings and delete all route to onClick, which switches on the view id.
        getActivity().findViewById(R.id.iv_dial_0).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_1).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_2).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_3).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_4).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_5).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_6).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_7).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_8).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_9).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_set).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_dial_del).setOnClickListener(this);
        mKey_del = (LinearLayout)getActivity().findViewById(R.id.iv_dial_del);
        // These buttons live in the separately inflated call bar, so they are looked up in
        // mDialCallBar rather than in the activity.
        mDialCallBar.findViewById(R.id.bt_dial).setOnClickListener(this);
        mDialCallBar.findViewById(R.id.bt_dial_contact).setOnClickListener(this);
        mDialCallBar.findViewById(R.id.bt_dial_gone).setOnClickListener(this);
        // Puts the bar at index 0 of the main activity's tab bar, which needs
        // MainActivity.getInstance() to be non-null; the bar starts hidden until the first digit.
        MainActivity.getInstance().mTabbar.addView(mDialCallBar,0);  //加入主窗口
        showDialCallBar(false);

        mDial = (LinearLayout)getActivity().findViewById(R.id.dialpad);
        mCallLogListView = (ListView)getActivity().findViewById(R.id.lv_calllog);
        mivAddContact = (ImageView)getActivity().findViewById(R.id.iv_title_right);
        mivAddContact.setOnClickListener(this);

        //广告栏
        mDialAdsViewPager = (ViewPager)getActivity().findViewById(R.id.ads_dial_vp);
        // Runs last because the listeners need the list view, banner pager and delete key found
        // above.
        initListener();
    }

    private void initListener(){
        mCallLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the clicked row as a ContactInfo and stores its name, area and first phone
                // in Common's static call fields, the same fields the dial button sets before
                // opening SelectCallActivity.
                ContactInfo info = (ContactInfo) parent.getAdapter().getItem(position);
                Common.mCallName = info.getName();
                Common.mCallAera = info.getPhoneAera();
                Common.mCallPhone = info.getPhone1();
                metCallNum.setText("");
                showDialCallBar(false);
                Intent intent = new Intent(getActivity(), SelectCallActivity.class);
                startActivity(intent);
            }
        });

        mDialAdsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mKey_del.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the text before showAds(true), because showAds only shows the banner
                // while the field is empty.
                metCallNum.setText("");
                showAds(true);
                showDialCallBar(false);
                showMarquee(true);
                if (mCallLogAdapter != null) {
                    mCallLogListView.setAdapter(mCallLogAdapter);
                }
                // Returning false leaves the long press unconsumed, so the release still fires
                // onClick; deletePhoneNum then finds an empty field, and only the key tone plays.
                return false;
            }
        });
    }

    /**
     * 根据系统设置决定是否打开DTMF Tone
     */
    private void initTone(){
        try {
            // Defaults to enabled when the system setting is missing; a false value only prevents
            // the tone generator from being created.
            mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (mToneGeneratorLock) {
                if (mDTMFToneEnabled && mToneGenerator == null) {
                    // Uses the DTMF stream at volume 30 out of 100. Setting the volume control
                    // stream makes the volume keys adjust that same stream while the activity is
                    // showing.
                    mToneGenerator = new ToneGenerator( AudioManager.STREAM_DTMF ,30);
                    getActivity().setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e) {
            // Any exception here, such as a failed ToneGenerator constructor, leaves key tones off
            // for this instance.
            mDTMFToneEnabled = false;
            mToneGenerator = null;
        }

    }
    //播放DTMF
    private void playTone(int tone) {
            // Vibration and tone have separate preferences; vibration is not affected by the
            // ringer-mode check below.
            if (mPreferences.getPreferenceBooleanValue("dial_key_vibrate")) {
                mVibrator.vibrate(DTMF_DURATION_MS);
            }
            if (mPreferences.getPreferenceBooleanValue("dial_key_tone")) {
                int ringerMode = mAudioManager.getRingerMode();
                // In silent or vibrate ringer mode the key tone is skipped, even when the tone
                // preference is on.
                if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                    return;
                }
                synchronized (mToneGeneratorLock) {
                    // The generator is null when DTMF tones are off in system settings or its
                    // creation failed.
                    if (mToneGenerator == null) {
                        return;
                    }
                    mToneGenerator.startTone(tone, DTMF_DURATION_MS);
                }
            }
    }

    private void startPlay() {
        // Shutting down the previous executor first keeps repeated showAds(true) calls from
        // stacking several slideshow timers.
        if (scheduledExecutorService != null) scheduledExecutorService.shutdown();
        //创建scheduledExecutorService且延迟1秒后开始执行
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // First page change after 1 second, then one every TIME_INTERVAL - 1 = 4 seconds at a
        // fixed rate.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(),1,TIME_INTERVAL - 1, TimeUnit.SECONDS);

    }
    private void stopPlay(){

        // shutdown stops further periodic runs; the field is not cleared, so calling stopPlay
        // again on the same executor has no further effect.
        if (scheduledExecutorService != null) scheduledExecutorService.shutdown();
    }

    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread, so it never touches the pager directly and only posts
            // an empty message to the UI-thread Handler.
            synchronized (mDialAdsViewPager) {
                mHandler.obtainMessage().sendToTarget(); // 通过Handler切换图片
            }
        }
    }

    /**
     * Built with the no-argument constructor on the thread that creates the fragment, so
     * handleMessage runs on that thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Moves forward one page per tick; what happens after the last page depends on the
            // adapter's page count.
            mDialAdsViewPager.setCurrentItem(mDialAdsViewPager.getCurrentItem() + 1);
        }

    };

    /***
     * 加载广告图片信息，为空时从本地读取
     */
    private void getAdsFromLocal(JSONArray dataArr){
        JSONArray array = null;
        // A null argument means read the cached JSON text; with no cached text there is nothing to
        // show, and the method returns early.
        if (dataArr == null) {
            try {
                String txtString = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mTxtFileName);
                if (txtString == null) return;
                Log.i(TAG, "本地读取 = " + txtString, true);
                array = new JSONArray(txtString);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            array = dataArr;
        }


        // If parsing the cache failed, array is still null, so the loop throws and is caught here:
        // the banner is left as it was and nothing is saved.
        try {
            ArrayList<String> imageUrls = new ArrayList<>();
            mImageToUrls.clear();
            // Entries with an empty "img" are skipped, and image and link stay index-aligned. For
            // [{img:a,url:x},{img:"",url:y},{img:b,url:z}], the images are [a,b] and the links
            // [x,z]. A missing key throws and ends the loop early.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if (!jsonObject.getString("img").equals("")) {
                    String imgUrl = jsonObject.getString("img");
                    String url = jsonObject.getString("url");
                    imageUrls.add(imgUrl);
                    mImageToUrls.add(url);
                    Log.i(TAG, "imgUrl = " + imgUrl, true);
                }
            }

            if (imageUrls.size() > 0) {
                mImageUrls = imageUrls;
                // The first non-empty list creates the adapter and shows the banner; later lists
                // only swap the image list, while mImageToUrls has already been refilled in place.
                if (mAdsViewPagerAdapter == null) {
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(imageUrls,mImageToUrls, getActivity());
                    mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    showAds(true);
                } else {
                    mAdsViewPagerAdapter.setImageUrlList(imageUrls);
                }

            } else {
                // With no images, the adapter is dropped, so showAds keeps the pager hidden until
                // a later load yields images.
                mAdsViewPagerAdapter = null;
                mDialAdsViewPager.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //保存到本地
       if (array != null){
           try {
               mFileUtils.saveTxtFile(Common.getDialImageDirPath(),Common.mTxtFileName,array.toString());
           }catch (Exception e){
               e.printStackTrace();
           }
       }

    }

    private void showAds(boolean show) {

        // The banner shows only when an adapter exists, showing is requested and no number is
        // typed. The first digit typed calls showAds(false), which hides the banner and stops the
        // timer.
        if (mAdsViewPagerAdapter != null && show && metCallNum.getText().toString().length() == 0) {
            mDialAdsViewPager.setVisibility(View.VISIBLE);
            startPlay();
        }else {
            mDialAdsViewPager.setVisibility(View.GONE);
            stopPlay();
        }
    }


    /**
     * 获取滚动栏文字信息
     */
    private void request_ads_word(){
        String url = Common.submitQueryTextPath();
        // Asks for the marquee text with type advertising_word plus the user id and phone from
        // Common; postExecute below parses the reply.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>advertising_word</type><uid>"+ Common.mInfoId
                +"</uid><phone>"+ Common.myPhone+"</phone></data>";
        // Hands this fragment to RequestTask as its RequestTaskInterface.
        RequestTask task = new RequestTask(this,url,body,"POST",getActivity());
        task.execute();
    }

    /**
     * 获取广告图片信息
     */
    private void request_advert(){
        final String url = Common.submitQueryPicPath();
        // A Volley JSON request with a null JSON body; getBody below replaces that body with XML
        // of type dial_pic. Listener callbacks run on the main thread.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG,response.toString(),true);
                if (response != null) {
                    try {
                        // Only an integer status of 1 is accepted; its data array is shown and
                        // cached by getAdsFromLocal. Failures are ignored, so the cached banner
                        // stays.
                        if(response.getInt("status") == 1) {
                            JSONArray dataArr = response.getJSONArray("data");
                            getAdsFromLocal(dataArr);
                            Log.i(TAG,"广告信息 = " + dataArr.toString(),true);

                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }){
            @Override
            public byte[] getBody(){
                String  param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>dial_pic</type><uid>"+ Common.mInfoId +"</uid><phone>"+Common.myPhone+"</phone></data>";
                byte[] body = null;
                try {
                    // Falls back to the platform default charset if UTF-8 encoding throws.
                    body  = param.getBytes("utf-8");
                }catch (Exception e) {
                    body = param.getBytes();
                }
                return body;
            }
        };
        // Needs mRequestQueue, which onActivityCreated creates before calling this method.
        mRequestQueue.add(jsonObjectRequest);
    }

    public void showOrHideDial() {
        String tag = (String)mDial.getTag();
        // A missing tag counts as "up", so the first call hides a keypad that is showing.
        if (tag == null || tag.equals("up")) { //隐藏
             Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.keypad_hidden);
             // fillAfter keeps the keypad at its final position until onAnimationEnd sets it GONE
             // and clears the animation, so it can be shown in place later.
             animation.setFillAfter(true);
             animation.setAnimationListener(new Animation.AnimationListener() {
                 @Override
                 public void onAnimationStart(Animation animation) {

                 }

                 @Override
                 public void onAnimationEnd(Animation animation) {
                     mDial.setVisibility(View.GONE);
                     mDial.clearAnimation();
                 }

                 @Override
                 public void onAnimationRepeat(Animation animation) {

                 }
             });
             mDial.startAnimation(animation);
             // The tag flips as soon as the animation starts, so a quick second call already takes
             // the opposite branch.
             mDial.setTag("down");
            showAds(false);
            // The bar is hidden only if digits exist; with an empty field it is already hidden.
            if (metCallNum.getText().toString().length() > 0){
                showDialCallBar(false);
            }

         }else {    //显示
             Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.keypad_show);
             animation.setFillAfter(true);
             animation.setAnimationListener(new Animation.AnimationListener() {
                 @Override
                 public void onAnimationStart(Animation animation) {
                     // The keypad is made visible at animation start so the slide-in can be seen.
                     mDial.setVisibility(View.VISIBLE);
                 }

                 @Override
                 public void onAnimationEnd(Animation animation) {
                 }

                 @Override
                 public void onAnimationRepeat(Animation animation) {

                 }
             });
             mDial.startAnimation(animation);
             mDial.setTag("up");
            showAds(true);
            // With digits typed, the call bar comes back; otherwise the banner view is made
            // visible directly.
            if (metCallNum.getText().toString().length() > 0){
                showDialCallBar(true);
            }else {
                mDialAdsViewPager.setVisibility(View.VISIBLE);
            }
         }
    }
    //控制显示或隐藏拨打条
    private void showDialCallBar(boolean isShow) {
        if (isShow) {
            // Each branch starts the slide animation and sets the final visibility at once.
            Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.translucent_upin);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.VISIBLE);
        }else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.translucent_downout);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.GONE);
        }
    }

    private void queryContact(String input){
        mSearchContactInfoList.clear();
        for (int i = 0; i < mContactInfoList.size(); i++) {
            ContactInfo info = mContactInfoList.get(i);
            String phone1 = info.getPhone1();
            // Starts as true, so an empty input matches every contact; callers only query
            // non-empty input.
            boolean isPinyinMatch = true;
            String pingYin = info.getPinYin().toLowerCase();
            // Each typed digit j must cover the first letter of syllable j. For pinyin "zhang
            // san", input "97" matches, since 9 gives WXYZ, which has Z, and 7 gives PQRS, which
            // has S. Three digits exceed the two syllables and fail.
            String[] arrPinyin = pingYin.split(" ");
            if (input.length() <= arrPinyin.length){
                for (int j = 0; j < input.length(); j++){
                    String letters =  mNumberToAlpha.get(input.substring(j,j+1));
                    if (letters == null || letters.length() <= 0) {
                        isPinyinMatch = false;
                        break;
                    }
                    String firstLetter = Utils.getFirstLetter(arrPinyin[j]);
                    if (letters.toUpperCase().contains(firstLetter.toUpperCase())) {
                        isPinyinMatch = true;
                    }else {
                        isPinyinMatch = false;
                        break;
                    }

                }
            } else {
                isPinyinMatch = false;
            }

            // A number match needs input starting with "0" or "1" and contained anywhere in the
            // first phone; a contact that matches either way is added once.
            if (((input.startsWith("0") || input.startsWith("1"))
                    && phone1.contains(input)) || isPinyinMatch) {
               mSearchContactInfoList.add(info);
            }
        }
    }

    private void inputPhoneNum(String num) {
        String callNum = metCallNum.getText().toString();
        // Rejects input once the field is longer than 12 characters, so at most 13 digits can be
        // entered: at 12 one more is allowed, at 13 it returns.
        if (callNum.length() > 12) {
            return;
        }
        showMarquee(false);
        showAds(false);
        callNum = callNum + num;
        metCallNum.setText(callNum);
        // The call bar appears only on the first digit, so it is not animated again on every key.
        if (callNum.length() == 1) {
            showDialCallBar(true);
        }
        queryContact(callNum);
        // A new adapter is created on each key press over the refilled search list.
        ContactAdapter adapter = new ContactAdapter(getActivity(),mSearchContactInfoList,false);
        mCallLogListView.setAdapter(adapter);
    }

    private void deletePhoneNum() {
        String callNum = metCallNum.getText().toString();
        // Does nothing on an empty field.
        if (callNum.length() > 0) {
            callNum = callNum.substring(0, callNum.length() - 1);
            metCallNum.setText(callNum);
            if (metCallNum.getText().length() == 0) {
                showMarquee(true);
                showDialCallBar(false);
            }
            // With the field now empty, the call log returns if it has loaded and the banner
            // restarts; otherwise the shorter number is searched again.
            if (callNum.length() == 0) {
                if (mCallLogAdapter != null) {
                    mCallLogListView.setAdapter(mCallLogAdapter);
                }
                showAds(true);
            }else {
                queryContact(callNum);
                ContactAdapter adapter = new ContactAdapter(getActivity(),mSearchContactInfoList,false);
                mCallLogListView.setAdapter(adapter);
            }
        }
    }

    private void showMarquee(boolean b) {
        if (b) {
            // Selection is what lets a TextView with marquee ellipsizing scroll, so it is set
            // together with visibility.
            mtvAdsMarquee.setSelected(true);
            mtvAdsMarquee.setVisibility(View.VISIBLE);
        }else {
            mtvAdsMarquee.setSelected(false);
            mtvAdsMarquee.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.bt_dial:/*拨打电话*/ {
                // The typed number goes out with no name or area, since it was not picked from a
                // contact; the field and list are then reset before SelectCallActivity opens.
                Common.mCallPhone = metCallNum.getText().toString();
                Common.mCallAera = null;
                Common.mCallName = null;
                metCallNum.setText("");
                showDialCallBar(false);
                showMarquee(true);
                mCallLogListView.setAdapter(mCallLogAdapter);
                Intent callIntent = new Intent(getActivity(), SelectCallActivity.class);
                startActivity(callIntent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                break;
            }
            case R.id.bt_dial_contact: {/*联系人*/
                // Switches the main activity to fragment index 1 and toggles the keypad.
                MainActivity.getInstance().setCurrentFragment(1);
                showOrHideDial();
                break;
            }
            case R.id.bt_dial_gone: {/*隐藏四宫格*/
                showOrHideDial();
                break;
            }
            // Each digit key first updates the field and search, then plays its tone; every key
            // looked up is in mToneMap, so unboxing the result is safe.
            case R.id.iv_dial_0:/*按键0*/
                inputPhoneNum("0");
                playTone(mToneMap.get("0"));
                break;
            case R.id.iv_dial_1:/*按键1*/
                inputPhoneNum("1");
                playTone(mToneMap.get("1"));
                break;
            case R.id.iv_dial_2:/*按键2*/
                inputPhoneNum("2");
                playTone(mToneMap.get("2"));
                break;
            case R.id.iv_dial_3:/*按键3*/
                inputPhoneNum("3");
                playTone(mToneMap.get("3"));
                break;
            case R.id.iv_dial_4:/*按键4*/
                inputPhoneNum("4");
                playTone(mToneMap.get("4"));
                break;
            case R.id.iv_dial_5:/*按键5*/
                inputPhoneNum("5");
                playTone(mToneMap.get("5"));
                break;
            case R.id.iv_dial_6:/*按键6*/
                inputPhoneNum("6");
                playTone(mToneMap.get("6"));
                break;
            case R.id.iv_dial_7:/*按键7*/
                inputPhoneNum("7");
                playTone(mToneMap.get("7"));
                break;
            case R.id.iv_dial_8:/*按键8*/
                inputPhoneNum("8");
                playTone(mToneMap.get("8"));
                break;
            case R.id.iv_dial_9:/*按键9*/
                inputPhoneNum("9");
                playTone(mToneMap.get("9"));
                break;
            case R.id.iv_dial_del:/*按键删除*/
                deletePhoneNum();
                playTone(mToneMap.get("*"));
                break;
            case R.id.iv_dial_set:/*按键设置*/
                 Intent dialSetintent = new Intent(getActivity(), DialSetActivity.class);
                 startActivity(dialSetintent);
                 getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                 playTone(mToneMap.get("#"));
                break;
            case R.id.iv_title_right: { /*新建联系人*/
                String phone = metCallNum.getText().toString();
                // "phone" matches the ContactsContract.Intents.Insert.PHONE extra, so the contact
                // editor opens with the typed number filled in.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra("phone", phone); // 电话号码的key
                getActivity().startActivity(intent);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i("onCreateLoader","id = " + id,true);
        // Queries id, date, number, cached name and type from the system call log, newest first;
        // reading it needs the call-log permission.
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(CallLog.Calls.CONTENT_URI);
        loader.setProjection(new String[]{CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE});
        loader.setSortOrder("date DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i("onLoadFinished","id = " + loader.getId(),true);
        //装载结束
        boolean hasNext = false;
        data.moveToPosition(-1); // 再次送来的游标从头读
        while (data.moveToNext()) {

            // The list is cleared only once the first row arrives, so an empty cursor keeps the
            // previous list and adapter.
            if (!hasNext) {
                mCallLogList.clear();
                hasNext = true;
            }
            CallLogInfo info = new CallLogInfo();
            String phoneNumber2 = data.getString(data.getColumnIndex(CallLog.Calls.NUMBER));
            // Skips empty numbers, and numbers shorter than 7 characters after
            // Utils.analysePhoneNumber.
            if (phoneNumber2 == null || phoneNumber2.length() == 0) continue;
            String phoneNumber = Utils.analysePhoneNumber(phoneNumber2);
            if (phoneNumber.length() < 7) continue;
            String callname = data.getString(data.getColumnIndex(CallLog.Calls.CACHED_NAME));
            info.setName(callname);
            info.setPhone1(phoneNumber);
            info.setPhone2(phoneNumber2);
            info.setCallLogType(data.getInt(data.getColumnIndex(CallLog.Calls.TYPE)));
            info.setCalltime(data.getString(data.getColumnIndex(CallLog.Calls.DATE)));
            boolean isExsist  = false;
            // 同一号码只保留一条记录，累加通话次数
            for (int i = 0; i < mCallLogList.size(); i++){
                String calllogNumber = mCallLogList.get(i).getPhone2();
                if (calllogNumber.equals(phoneNumber2)) {
                   int count =  mCallLogList.get(i).getCallCount();
                    mCallLogList.get(i).setCallCount(++count);
                    isExsist = true;
                    break;
                }
            }
            if (!isExsist) {
                mCallLogList.add(info);
            }
        }
        //刷新显示
        if (hasNext && mCallLogList.size() > 0) {
            mCallLogAdapter = new CallLogAdapter(getActivity(), mCallLogList);
            mCallLogListView.setAdapter(mCallLogAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void postExecute(String result) {
        // Null or empty replies are ignored. Status is compared as the string "1", only the first
        // item's content is used, and parse errors leave the marquee text unchanged.
        if (result == null || result.length() == 0) return;
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getString("status").equals("1")) {
                JSONArray dataArr = jsonObject.getJSONArray("data");
                if (dataArr.length() > 0) {
                    JSONObject item = dataArr.getJSONObject(0);
                    String content = item.getString("content");
                    mtvAdsMarquee.setText(content);
                }
            }
        } catch (Exception e) {

        }
    }
}
