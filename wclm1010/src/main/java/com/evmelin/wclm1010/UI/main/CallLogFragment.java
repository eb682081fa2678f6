/*
 * Runs the dialer tab. It lists the device call log with one row per number, loaded through a
 * CursorLoader. It builds a number from an on-screen keypad and filters contacts by that number.
 * Each key press plays a tone or vibration according to the user's preferences. It also shows an
 * image ad carousel and a scrolling text ad. Setup runs in this order: onCreate inflates the call
 * bar and prepares the tone, onViewCreated wires the views once and starts the loader, and
 * onActivityCreated creates the Volley queue and services and starts the ad requests. The image
 * ads are shown first from a locally saved JSON file and then refreshed from the server. The typed
 * number in metCallNum decides whether the ads, the marquee and the call bar or the contact search
 * results are shown.
 */
package com.evmelin.wclm1010.UI.main;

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
import com.evmelin.wclm1010.MainActivity;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.UI.activity.DialSetActivity;
import com.evmelin.wclm1010.UI.activity.SelectCallActivity;
import com.evmelin.wclm1010.adapter.AdsViewPagerAdapter;
import com.evmelin.wclm1010.adapter.CallLogAdapter;
import com.evmelin.wclm1010.adapter.ContactAdapter;
import com.evmelin.wclm1010.mode.CallLogInfo;
import com.evmelin.wclm1010.mode.ContactInfo;
import com.evmelin.wclm1010.request.RequestTask;
import com.evmelin.wclm1010.request.RequestTaskInterface;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Preferences;
import com.evmelin.wclm1010.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives keypad and call bar clicks through onClick, the call log cursor through the loader
 * callbacks, and the text ad reply through postExecute from RequestTask.
 */
public class CallLogFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, RequestTaskInterface
{
    private ListView mCallLogListView;
    private EditText metCallNum;
    private LinearLayout mDial;
    private TextView mtvAdsMarquee;
    /**
     * One entry per distinct raw number, rebuilt in onLoadFinished and handed to mCallLogAdapter.
     */
    private ArrayList<CallLogInfo> mCallLogList;
    private CallLogAdapter mCallLogAdapter;
    private static final String TAG = "CallLogFragment";
    private View mView;
    private LoaderManager mLoaderManager;// 主要用来读取通话记录
    /**
     * Passed to initLoader; onCreateLoader does not look at the id, so this is the only loader the
     * fragment serves.
     */
    private int CALLLOG_LOADER_MANAGER_ID = 1000;
    /**
     * mContactInfoList is the full contact list taken from MyApplication in onActivityCreated.
     * SearchContactInfoList is the reused result list: queryContact clears and refills it on each
     * keystroke.
     */
    private ArrayList<ContactInfo> mContactInfoList;
    private ArrayList<ContactInfo> SearchContactInfoList;
    /**
     * Set in onCreate, so getInstance returns the most recently created instance, or null before
     * any exists.
     */
    private static CallLogFragment myInstance;
    private RequestQueue mRequestQueue = null;// 请求
    /**
     * Guards both the creation of mToneGenerator in initTone and startTone in playTone.
     */
    private Object mToneGeneratorLock = new Object();
    private RelativeLayout mDialCallBar;
    /**
     * Static, so every instance shares the value read from the system dialing tone setting in
     * initTone.
     */
    private static boolean mDTMFToneEnabled;
    private static final int TIME_INTERVAL = 5;
    /**
     * Used in milliseconds both as the vibration length and as the tone length in playTone.
     */
    private static final int DTMF_DURATION_MS = 120;
    private Vibrator mVibrator = null;
    private AudioManager mAudioManager;
    private Preferences mPreferences;
    /**
     * Keypad digit to letter group, used by queryContact; 0 and 1 have no entry, so those digits
     * never match a pinyin initial.
     */
    private HashMap<String, String> mNumberToAlpha;
    private ToneGenerator mToneGenerator;
    /**
     * Keypad key to ToneGenerator DTMF constant; onClick also reuses the "*" tone for delete and
     * the "#" tone for the settings key.
     */
    private static final HashMap<String, Integer> mToneMap =new HashMap<String, Integer>();
    private LinearLayout mKey_del;
    private AdsViewPagerAdapter mAdsViewPagerAdapter;
    private ViewPager mDialAdsViewPager;
    private ScheduledExecutorService scheduledExecutorService;
    private int mPosition = 0;
    private static final boolean isAutoPlay = true;
    private ArrayList<String> mImageToUrls;
    /**
     * Holds the last non-empty image URL list. mImageToUrls holds the click targets at the same
     * index.
     */
    private List<String> mImageUrls;
    private FileUtils mFileUtils;
    private ImageView mivAddContact;//添加联系人

    static
    {
        mToneMap.put("1", ToneGenerator.TONE_DTMF_1);//拨号数字音调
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCallLogList = new ArrayList<CallLogInfo>();
        mImageToUrls = new ArrayList<String>();
        mImageUrls = new ArrayList<String>();
        SearchContactInfoList = new ArrayList<ContactInfo>();
        mNumberToAlpha = new HashMap<String, String>();
        // Inflated with no root because initView later adds it to MainActivity's tab bar, outside
        // this fragment's layout.
        mDialCallBar = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.include_dial_call, null);
        mDialCallBar.setTag("DialCallBar");
        myInstance = this;
        mFileUtils = new FileUtils();
        // getActivity() is already available in onCreate, so initTone can read system settings
        // here.
        initTone();
        // T9-style mapping; for example typing "7" matches any syllable whose first letter is P,
        // Q, R or S.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept across view recreations, so the keypad state and the typed
        // number survive tab switches.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.activity_tab_dial, null);
        } else
        {
            // An Android view that still has a parent cannot be added to another container, so it
            // is detached from the old parent before being returned.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
            {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A null list view means this is the first view creation. initView and the loader setup
        // therefore run once per fragment instance, and later recreations only restore the keypad
        // state.
        if (mCallLogListView == null)
        {
            initView();
            /**
             * 初始化读取通话记录的类。
             */
            mLoaderManager = getLoaderManager();
            // With this fragment as callbacks, the loader calls onCreateLoader and then delivers
            // the cursor to onLoadFinished, again whenever the call log changes.
            mLoaderManager.initLoader(CALLLOG_LOADER_MANAGER_ID, null, this);

            Log.i(TAG, "onViewCreated", true);
        } else
        {
            // Restores the UI to the keypad-up state: the call bar reappears only if a number is
            // still typed, and showAds hides the ads in that case.
            if (metCallNum.getText().toString().length() > 0)
            {
                showDialCallBar(true);
            }
            mDial.setTag("up");
            mDial.setVisibility(View.VISIBLE);
            showAds(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Read each time the activity is created, so later contact list updates in MyApplication
        // are picked up here.
        mContactInfoList = MyApplication.getInstance().mContactInfoList;
        if (mRequestQueue == null)
        {
            /**
             * 初始化volley框架。用来请求接口
             */
            mRequestQueue = Volley.newRequestQueue(getActivity());
        } else
        {
            // The queue is kept on recreation, but its cache is emptied so the ad requests below
            // reach the server again.
            mRequestQueue.getCache().clear();
        }
        if (mPreferences == null)
        {
            mPreferences = new Preferences(getActivity());
        }
        if (mAudioManager == null)
        {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        if (mVibrator == null)
        {
            mVibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        }
        // Shows the cached ads first so the carousel appears before the network answers;
        // request_advert then replaces them with fresh data.
        getAdsFromLocal(null);
        request_advert();
        request_ads_word();
    }

    @Override
    public void onDestroyView()//在这个方法里面关闭线程
    {
        super.onDestroyView();
        // Shutting down the scheduler stops the carousel ticks, which would otherwise keep posting
        // page changes after the view is gone.
        stopPlay();
    }



    /*
    *
    * 接口回调文本广告
    * */
    @Override
    public void postExecute(String result)
    {
        // Expects JSON like {"status":"1","data":[{"content":"..."}]}. Only the first data
        // element's content is shown, and status is compared as the string "1". Any parse error
        // leaves the marquee text unchanged.
        if (result == null || result.length() == 0)
            return;
        else
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equals("1"))//成功
                {
                    JSONArray dataArr = jsonObject.getJSONArray("data");
                    if (dataArr.length() > 0)
                    {
                        JSONObject adsobject = dataArr.getJSONObject(0);
                        String adsString = adsobject.getString("content");
                        mtvAdsMarquee.setText(adsString);//设置广告
                    }
                }
            } catch (Exception e)
            {

            }
        }

    }

    /**
     * Gives other classes access to the fragment, for example to call showOrHideDial.
     */
    public static CallLogFragment getInstance()
    {
        return myInstance;
    }

    /**
     * Views are looked up through the activity rather than through mView, and call bar buttons
     * through mDialCallBar, because the bar is not in the hierarchy until it is added below.
     */
    private void initView()
    {
        metCallNum = (EditText) getActivity().findViewById(R.id.et_call_num);
        // Not focusable, so the soft keyboard cannot edit the number; digits arrive only through
        // inputPhoneNum.
        metCallNum.setFocusable(false);

        mtvAdsMarquee = (TextView) getActivity().findViewById(R.id.tv_ads_marquee);
        View iv_dial_0 = getActivity().findViewById(R.id.iv_dial_0);
        iv_dial_0.setOnClickListener(this);
        View iv_dial_1 = getActivity().findViewById(R.id.iv_dial_1);
        iv_dial_1.setOnClickListener(this);
        View iv_dial_2 = getActivity().findViewById(R.id.iv_dial_2);
        iv_dial_2.setOnClickListener(this);
        View iv_dial_3 = getActivity().findViewById(R.id.iv_dial_3);
        iv_dial_3.setOnClickListener(this);
        View iv_dial_4 = getActivity().findViewById(R.id.iv_dial_4);
        iv_dial_4.setOnClickListener(this);
        View iv_dial_5 = getActivity().findViewById(R.id.iv_dial_5);
        iv_dial_5.setOnClickListener(this);
        View iv_dial_6 = getActivity().findViewById(R.id.iv_dial_6);
        iv_dial_6.setOnClickListener(this);
        View iv_dial_7 = getActivity().findViewById(R.id.iv_dial_7);
        iv_dial_7.setOnClickListener(this);
        View iv_dial_8 = getActivity().findViewById(R.id.iv_dial_8);
        iv_dial_8.setOnClickListener(this);
        View iv_dial_9 = getActivity().findViewById(R.id.iv_dial_9);
        iv_dial_9.setOnClickListener(this);

        View iv_dial_set = getActivity().findViewById(R.id.iv_dial_set);
        iv_dial_set.setOnClickListener(this);
        View iv_dial_del = getActivity().findViewById(R.id.iv_dial_del);
        iv_dial_del.setOnClickListener(this);
        // The same view as iv_dial_del, kept so a long-click listener can be attached in
        // initListener.
        mKey_del = (LinearLayout) getActivity().findViewById(R.id.iv_dial_del);
        View bt_dial = mDialCallBar.findViewById(R.id.bt_dial);
        bt_dial.setOnClickListener(this);
        View bt_dial_contact = mDialCallBar.findViewById(R.id.bt_dial_contact);
        bt_dial_contact.setOnClickListener(this);
        View bt_dial_gone = mDialCallBar.findViewById(R.id.bt_dial_gone);
        bt_dial_gone.setOnClickListener(this);
        /*
        *
        * 呼叫条加到底部导航栏上面
        * */
        MainActivity.getInstance().mTabbar.addView(mDialCallBar, 0);
        // Starts hidden; inputPhoneNum shows it on the first typed digit.
        showDialCallBar(false);
        mDial = (LinearLayout) getActivity().findViewById(R.id.dialpad);
        mCallLogListView = (ListView) getActivity().findViewById(R.id.lv_calllog);
        mivAddContact= (ImageView) getActivity().findViewById(R.id.iv_title_right);
        mivAddContact.setOnClickListener(this);
        /*
        *
        * 拨号区域广告
        * */
        mDialAdsViewPager = (ViewPager) getActivity().findViewById(R.id.ads_dial_vp);

        initListener();
    }

    private void initListener()
    {
        mCallLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list may hold either the call log adapter or a ContactAdapter of search
                // results. The chosen name, area and number are stored in Common's static fields
                // before SelectCallActivity is started.
                ContactInfo item = (ContactInfo) parent.getAdapter().getItem(position);
                Common.mCallName = item.getName();//存储呼叫的姓名，地区和电话
                Common.mCallAera = item.getPhoneAera();
                Common.mCallPhone = item.getPhone1();

                // Clearing the number and hiding the bar means the keypad is empty when the user
                // returns.
                metCallNum.setText("");
                showDialCallBar(false);
                Intent intent = new Intent(getActivity(), SelectCallActivity.class);
                startActivity(intent);

            }
        });
        mDialAdsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        //长按拨号键盘上的删除键清空号码
        mKey_del.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Clears the whole number at once and restores the empty-number state: ads,
                // marquee and call log list.
                metCallNum.setText("");
                showAds(true);
                showDialCallBar(false);
                showMarquee(true);
                if (mCallLogAdapter != null)
                {
                    mCallLogListView.setAdapter(mCallLogAdapter);
                }
                // Returning false leaves the long press unconsumed, so the normal delete click may
                // also run; on an empty field deletePhoneNum changes nothing.
                return false;
            }
        });
    }

    private void initTone()
    {//初始化tone
        try
        {
            // Reads the system dialing tone setting, which defaults to 1 (on) when missing. The
            // ToneGenerator is created only when the setting is on, so turning it off at onCreate
            // time disables tones for this instance.
            mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (mToneGeneratorLock)
            {
                if (mDTMFToneEnabled && mToneGenerator == null)
                {
                    // Volume 30 on ToneGenerator's 0–100 scale.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 30);//当前提示音
                    // Routes the hardware volume keys in this activity to the DTMF stream, which
                    // the tones play on.
                    getActivity().setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e)
        {
            // Any failure, for example from creating the ToneGenerator, disables tones, and
            // playTone then returns early on the null generator.
            mDTMFToneEnabled = false;
            mToneGenerator = null;
        }
    }

    /*
    *
    * 播放
    *如果铃声类型为静音和震动则不会播放音乐
    * */
    private void playTone(int tone)
    {
        // Vibration depends only on the app preference and happens before the ringer check, so it
        // also works in silent or vibrate mode.
        if (mPreferences.getPreferenceBooleanValue("dial_key_vibrate"))
        {//如果开启，则开启震动
            mVibrator.vibrate(DTMF_DURATION_MS);
        }
        if (mPreferences.getPreferenceBooleanValue("dial_key_tone"))
        {
            // The tone plays only when the preference is on, the ringer is in normal mode, and a
            // generator exists.
            int ringerMode = mAudioManager.getRingerMode();
            if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                    || (ringerMode == AudioManager.RINGER_MODE_VIBRATE))
            {
                return;
            }
            synchronized (mToneGeneratorLock)
            {
                if (mToneGenerator == null)
                {
                    return;
                }
                mToneGenerator.startTone(tone, DTMF_DURATION_MS);//播放拨号的音效
            }
        }
    }

    //自动轮播
    private void startPlay()
    {

        // Any previous scheduler is shut down first so repeated showAds(true) calls never leave
        // two carousels ticking.
        if (scheduledExecutorService != null)
        {
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first page change comes 1 second after start, then one every 4 seconds.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);//每四秒换一下图片

    }

    //停止轮播
    private void stopPlay()
    {
        // Shutdown stops future ticks; the field keeps the old executor, which startPlay shuts
        // down again without effect before creating a new one.
        if (scheduledExecutorService != null)
        {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * page changes run on that thread rather than on the scheduler thread.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Moves forward one page per tick.
            mDialAdsViewPager.setCurrentItem(mDialAdsViewPager.getCurrentItem() + 1);
        }
    };

    /*
    *
    * 轮播效果
    * */
    private class SlideShowTask implements Runnable
    {
        @Override
        public void run()
        {
            // Runs on the scheduler thread and only posts an empty message; the ViewPager itself
            // is changed in mHandler.
            synchronized (mDialAdsViewPager)
            {
                mHandler.obtainMessage().sendToTarget();
            }
        }
    }

    /*
    *
    * 本地读取广告数据
    * */
    private void getAdsFromLocal(JSONArray dataArr)
    {
        // Has two modes. A null array means read the saved JSON text from the ad directory file; a
        // non-null array is fresh server data from request_advert.
        if (dataArr == null)
        {
            try
            {//本地存储的文件内容读取出来。如果不为空且文件夹存在，文件存在则默认是上一次请求的数据
                String TxtStr = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mTxtFileName);
                // No saved file content means there is nothing to show yet, so the method returns
                // before touching the pager.
                if (TxtStr == null)
                {
                    return;
                } else
                {
                    Log.i(TAG, "本地读取 = " + TxtStr, true);
                    try
                    {
                        // If parsing fails dataArr stays null; the loop below then throws, the
                        // exception is caught, and nothing is saved.
                        dataArr = new JSONArray(TxtStr);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();

            }
        }
        try
        {
            ArrayList<String> urllist = new ArrayList<String>();
            mImageToUrls.clear();
            // Entries with an empty "img" are skipped, and the image and click URL lists stay
            // aligned by index. For example
            // [{img:"a",url:"u1"},{img:"",url:"u2"},{img:"b",url:"u3"}] gives images [a,b] and
            // targets [u1,u3].
            for (int i = 0; i < dataArr.length(); i++)
            {//注意这是一个集合
                JSONObject jsonObject = dataArr.getJSONObject(i);
                if (!jsonObject.getString("img").equals(""))
                {
                    String imgurl = jsonObject.getString("img");//图片地址
                    String url = jsonObject.getString("url");//点击图片对应的地址
                    urllist.add(imgurl);
                    mImageToUrls.add(url);
                    Log.i(TAG, "imgUrl = " + imgurl, true);
                }
            }
            if(urllist.size()>0){
                mImageUrls = urllist;

                // The first non-empty result creates the adapter and shows the carousel; later
                // results only replace the adapter's image list.
                if(mAdsViewPagerAdapter == null){
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(urllist,mImageToUrls,getActivity());
                    mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    showAds(true);//显示广告栏
                }else{
                    mAdsViewPagerAdapter.setImageUrlList(urllist);
                }
            }else{
                // With no usable images the adapter is dropped, so later showAds(true) calls keep
                // the pager hidden.
                mAdsViewPagerAdapter = null;
                mDialAdsViewPager.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Server arrays are saved so the next onActivityCreated can show them before the network
        // answers; an array read from the file is written back unchanged.
        if (dataArr != null)
        {
            try
            {//拿到数据之后再更新本地
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mTxtFileName, dataArr.toString());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通话区域显示广告。输入号码的时候隐藏
     * @param isShow
     */
    private void showAds(boolean isShow)
    {
        // 只有在电话号码为空的时候显示
        if (mAdsViewPagerAdapter != null && isShow && metCallNum.getText().toString().length() == 0)
        {

            mDialAdsViewPager.setVisibility(View.VISIBLE);
            startPlay();
        }
        else
        {

            mDialAdsViewPager.setVisibility(View.GONE);
            stopPlay();
        }
    }
/***********************************************************************************接口请求 */
    /**
     * 文字广告从接口请求，带post请求的内容。最后一个参数是活动
     */
    private void request_ads_word()
    {
        // Sends a POST with an XML body of type advertising_word, the user id and the phone
        // number; this fragment is passed as the RequestTaskInterface whose postExecute handles
        // the reply.
        String requestAddrString = Common.submitQueryTextPath();//文字广告
        String bodyStr;
        bodyStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<data><type>advertising_word</type><uid>"
                + Common.mInfoId + "</uid><phone>" + Common.myPhone + "</phone></data>";
        RequestTask requestTask = new RequestTask(this, requestAddrString, bodyStr, "POST", getActivity());
        requestTask.execute();
    }
    /**
     * 请求拨号界面的图片广告时，提交mInfoId，myPhone
     */
    private void request_advert()
    {
        String requestAddrString = Common.submitQueryPicPath();//图片部分地址
        // The JSON body argument is null because getBody is overridden to send XML instead.
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, requestAddrString, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.i(TAG, response.toString(), true);
                        if (response != null)
                        {
                            try
                            {// 这里面的操作跟onpostexcute里面一样
                                // getInt also accepts a numeric string such as "1", so this works
                                // whether the server sends status as a number or a string.
                                int status = response.getInt("status");
                                if (status == 1)
                                {
                                    JSONArray dataArr = response.getJSONArray("data");
                                    // Goes through the same parsing path as the cached data, which
                                    // also saves this array to the file.
                                    getAdsFromLocal(dataArr);

                                    Log.i(TAG, "广告信息 = " + dataArr.toString(), true);
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();

                            }
                        }

                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                    }
                })

        {
            @Override
            public byte[] getBody()
            {
                // The body is built when Volley sends the request, so it uses the values in
                // Common.mInfoId and Common.myPhone at that moment, encoded as UTF-8 with the
                // platform default charset as fallback.
                String requestBodyText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<data><type>dial_pic</type><uid>" + Common.mInfoId + "</uid><phone>" + Common.myPhone
                        + "</phone></data>";
                try
                {
                    return requestBodyText.getBytes("utf-8");
                } catch (Exception uee)
                {
                    return requestBodyText.getBytes();
                }
            }
        };
        // The error listener is empty, so on failure the cached ads from getAdsFromLocal stay on
        // screen.
        mRequestQueue.add(jr);
    }

    /*
    * 显示或隐藏拨号键盘
    * */
    public void showOrHideDial()
    {    //拨号：注意方法被调用不止一次所以它会先是最原始的状态，再改变之
        // The tag records the intended keypad state; null counts as "up" because the keypad is
        // visible at first. The tag changes right away, before the animation ends, so a second
        // call reverses the first.
        String dialStringTag = (String) mDial.getTag();
        if (dialStringTag == null || dialStringTag.equals("up"))
        {
            Animation mHiddenAction = AnimationUtils.loadAnimation(getActivity(), R.anim.keypad_hidden);
            // fillAfter keeps the keypad in its slid-out position until onAnimationEnd sets it
            // GONE. clearAnimation then removes the transform so the next show animation starts
            // from a clean state.
            mHiddenAction.setFillAfter(true);
            mHiddenAction.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mDial.setVisibility(View.GONE);
                    mDial.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            mDial.startAnimation(mHiddenAction);
            mDial.setTag("down");
            showAds(false);
            // The call bar is visible only while a number is typed, so it is hidden with the
            // keypad only in that case.
            if (metCallNum.getText().toString().length() > 0)
            {
                showDialCallBar(false);
            }

        }
        else
        {
            Animation mShowAction = AnimationUtils.loadAnimation(getActivity(), R.anim.keypad_show);
            mShowAction.setFillAfter(true);
            mShowAction.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Made visible at the start of the animation so the slide-in can be seen.
                    mDial.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            mDial.startAnimation(mShowAction);
            mDial.setTag("up");
            showAds(true);
            // With a number typed the call bar returns along with the keypad; with no number the
            // ad pager is made visible directly.
            if (metCallNum.getText().toString().length() > 0)
            {
                showDialCallBar(true);
            } else
            {
                mDialAdsViewPager.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 显示获隐藏通话控制条
     *
     * @param isShow
     */
    private void showDialCallBar(boolean isShow)
    {//呼叫控制
        // Each call runs its animation even if the bar is already in that state, and the
        // visibility change follows immediately.
        if (isShow)
        {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translucent_upin);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.VISIBLE);
        } else
        {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translucent_downout);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.GONE);
        }

    }

    /**
     *
     *
     * 根据当前输入的号码搜索联系人。MyApplication里面的是全部的
     *
     */
    private void queryContact(String num)
    {
        // A contact is kept by one of two rules. If the number starts with 0 or 1, the contact's
        // phone must contain it. Otherwise each typed digit must match the first letter of the
        // pinyin syllable at the same position.
        SearchContactInfoList.clear();
        for (int i = 0; i < mContactInfoList.size(); i++)
        {
            ContactInfo item = mContactInfoList.get(i);
            String phone = item.getPhone1();
            String pinyin = item.getPinYin().toLowerCase();
            boolean isPinyinMatch = true;
            String[] arrPinyin = pinyin.split(" ");
            // There cannot be more digits than syllables. For example, pinyin "zhang san" splits
            // into [zhang, san]: "97" matches (9→WXYZ has Z, 7→PQRS has S), but "972" is rejected
            // for length.
            if (num.length() <= arrPinyin.length)
            {
                for (int j = 0; j < num.length(); j++)
                {
                    // 0 and 1 have no letters, so a digit 0 or 1 anywhere in the sequence ends the
                    // pinyin match.
                    String letters = mNumberToAlpha.get(num.substring(j, j + 1));//每次都取当前的

                    if (letters != null && letters.length() > 0)
                    {
                        // Both sides are compared in upper case, so the letter case in the
                        // contact's pinyin does not matter.
                        String firstLetter = Utils.getFirstLetter(arrPinyin[j]);//取拼音首字母
                        // 判断首字母设否相同 PQRS
                        if (!letters.toUpperCase().contains(firstLetter.toUpperCase()))
                        {
                            isPinyinMatch = false;
                            break;
                        }
                    }
                    else
                    {
                        isPinyinMatch = false;
                        break;
                    }

                }
            }else{
                isPinyinMatch = false;
            }
            // For numbers starting with 2–9 only the pinyin rule applies; the phone number itself
            // is not searched.
            if ((num.startsWith("0") || num.startsWith("1")) && phone.contains(num))
            {
                SearchContactInfoList.add(item);
            }else{
                if(isPinyinMatch)
                    SearchContactInfoList.add(item);
            }
        }
    }

    /**
     * 根据键盘输入,如对应的号码，字麻
     *
     * @param num
     */
    private void inputPhoneNum(String num)
    {
        String phone = metCallNum.getText().toString();
        // The length is checked before appending, so the field can reach 13 characters: at 12 one
        // more digit is added, and at 13 input stops.
        if (phone.length() > 12)//限制输入长度
        {
            return;
        }
        showMarquee(false);
        showAds(false);
        phone += num;

        metCallNum.setText(phone);
        // Length 1 means this is the first digit, the only point at which the call bar is shown by
        // typing.
        if (phone.length() == 1)
        {//第一次点击CallBar显示
            showDialCallBar(true);
        }
        queryContact(phone);
        // A new ContactAdapter over the refilled search list replaces whatever the list view
        // showed, including the call log.
        ContactAdapter contactAdapter = new ContactAdapter(getActivity(), SearchContactInfoList, false);
        mCallLogListView.setAdapter(contactAdapter);
    }

    /**
     * 根据键盘删除
     */
    private void deletePhoneNum()
    {
        String phone = metCallNum.getText().toString();
        if (phone.length() > 0)
        {
            // Removes only the last character; deleting on an empty field does nothing.
            phone = phone.substring(0, phone.length() - 1);
            metCallNum.setText(phone);
            //如果最后一条删了全部就显示出隐藏的信息
            if(metCallNum.getText().length()==0){
                showMarquee(true);
                showDialCallBar(false);
            }
            if (phone.length() == 0)
            {
                // The call log adapter exists only after onLoadFinished has delivered at least one
                // valid row, hence the null check.
                if (mCallLogAdapter != null)
                {
                    mCallLogListView.setAdapter(mCallLogAdapter);
                }
                showAds(true);
            } else
            {
                // Any digits left are searched again so the results match the shorter number.
                queryContact(phone);
                ContactAdapter contactAdapter = new ContactAdapter(getActivity(), SearchContactInfoList, false);
                mCallLogListView.setAdapter(contactAdapter);
            }
        }
    }

    /**
     * 显示隐藏跑马灯广告
     *
     * @param isShow
     */
    private void showMarquee(boolean isShow)
    {
        if (isShow)
        {
            // A TextView runs its marquee scroll only while selected, so selection is turned on
            // and off together with visibility.
            mtvAdsMarquee.setSelected(true);
            mtvAdsMarquee.setVisibility(View.VISIBLE);
        } else
        {
            mtvAdsMarquee.setSelected(false);
            mtvAdsMarquee.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each digit key appends its digit and then plays that digit's DTMF tone; delete and
        // settings reuse the "*" and "#" tones.
        switch (v.getId())
        {
            case R.id.iv_dial_1:
                inputPhoneNum("1");
                playTone(mToneMap.get("1"));
                break;
            case R.id.iv_dial_2:
                inputPhoneNum("2");
                playTone(mToneMap.get("2"));
                break;
            case R.id.iv_dial_3:
                inputPhoneNum("3");
                playTone(mToneMap.get("3"));
                break;
            case R.id.iv_dial_4:
                inputPhoneNum("4");
                playTone(mToneMap.get("4"));
                break;
            case R.id.iv_dial_5:
                inputPhoneNum("5");
                playTone(mToneMap.get("5"));
                break;
            case R.id.iv_dial_6:
                inputPhoneNum("6");
                playTone(mToneMap.get("6"));
                break;
            case R.id.iv_dial_7:
                inputPhoneNum("7");
                playTone(mToneMap.get("7"));
                break;
            case R.id.iv_dial_8:
                inputPhoneNum("8");
                playTone(mToneMap.get("8"));
                break;
            case R.id.iv_dial_9:
                inputPhoneNum("9");
                playTone(mToneMap.get("9"));
                break;
            case R.id.iv_dial_0:
                inputPhoneNum("0");
                playTone(mToneMap.get("0"));

                break;
            case R.id.iv_dial_del:
                deletePhoneNum();
                playTone(mToneMap.get("*"));
                break;
            case R.id.iv_dial_set://设置，跳到拨号的高级设置界面
                Intent dialSetintent = new Intent(getActivity(), DialSetActivity.class);
                startActivity(dialSetintent);
                //动画
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                playTone(mToneMap.get("#"));
                break;
            case R.id.bt_dial:
                // The typed number becomes the call target. Area and name are nulled so values
                // from an earlier list selection are not left in Common.
                Common.mCallPhone = metCallNum.getText().toString();
                Common.mCallAera = null;
                Common.mCallName = null;
                metCallNum.setText("");
                showDialCallBar(false);
                showMarquee(true);
                // Clearing the number also returns the list from search results to the call log.
                mCallLogListView.setAdapter(mCallLogAdapter);
                Intent callIntent = new Intent(getActivity(), SelectCallActivity.class);
                startActivity(callIntent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                break;
            case R.id.bt_dial_contact:
                // Switches MainActivity to tab index 1 and hides the keypad, which also hides the
                // call bar while a number is typed.
                MainActivity.getInstance().setCurrentFragment(1);
                showOrHideDial();
                break;
            case R.id.bt_dial_gone:
                showOrHideDial();
                break;
            case R.id.iv_title_right:
                String phone = metCallNum.getText().toString();
                // Opens the system contact insert screen with the typed number filled in; an empty
                // field inserts an empty phone.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                getActivity().startActivity(intent);
                break;
            default:
                break;

        }
    }

    /* Loader读取通话记录回调一系列方法*/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.i("onCreateLoader", "id = " + id, true);
        // Queries the call log provider for id, date, number, cached name and type. The platform's
        // default sort order for calls is newest first.
        CursorLoader mLoader = new CursorLoader(getActivity());
        mLoader.setUri(CallLog.Calls.CONTENT_URI);
        String[] projection = {"_id", "date", "number", "name", "type"};
        mLoader.setProjection(projection);
        mLoader.setSortOrder(CallLog.Calls.DEFAULT_SORT_ORDER);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        boolean hasNext = false;
        Log.i("onLoadFinished", "id = " + loader.getId(), true);
        // A cursor may be delivered again after being read, so it is rewound before each pass.
        data.moveToPosition(-1); //再次送来的游标从头读
        while (data.moveToNext())
        {
            // The old list is cleared only once at least one row exists, so an empty cursor leaves
            // the previous list and adapter in place.
            if (!hasNext)
            {
                mCallLogList.clear();
                hasNext = true;
            }
            CallLogInfo mInfo = new CallLogInfo();
            String phone2 = data.getString(data.getColumnIndex(CallLog.Calls.NUMBER));
            if (phone2 == null || phone2.length() == 0)
            {
                continue;
            }
            // Rows whose normalised number from Utils.analysePhoneNumber is shorter than 7
            // characters are skipped.
            String phone1 = Utils.analysePhoneNumber(phone2);
            if (phone1.length() < 7)
            {
                continue;
            }
            String callname = data.getString(data.getColumnIndex(CallLog.Calls.CACHED_NAME));
            mInfo.setName(callname);
            mInfo.setPhone1(phone1);
            mInfo.setPhone2(phone2);
            mInfo.setCallLogType(data.getInt(data.getColumnIndex(CallLog.Calls.TYPE)));
            mInfo.setCalltime(data.getString(data.getColumnIndex(CallLog.Calls.DATE)));

            boolean isExist = false;
            // Duplicates are detected on the raw number, not the normalised one. Because rows
            // arrive newest first, each number keeps its most recent call, and each later row for
            // it adds one to the call count. For example, three rows with the same raw number
            // leave one entry, counted up twice.
            for (int i = 0; i < mCallLogList.size(); i++)
            {
                String calllogNumber = mCallLogList.get(i).getPhone2();
                if (calllogNumber.equals(phone2))
                {
                    isExist = true;
                    int count = mCallLogList.get(i).getCallCount() + 1;
                    mCallLogList.get(i).setCallCount(count);
                    break;
                }
            }
            if (!isExist)
            {
                mCallLogList.add(mInfo);
            }
        }
        // A new adapter replaces the list content whenever valid rows exist, even while contact
        // search results are shown for a typed number.
        if (hasNext && mCallLogList.size() > 0)
        {
            mCallLogAdapter = new CallLogAdapter(getActivity(), mCallLogList);
            mCallLogListView.setAdapter(mCallLogAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }
}
