/*
 * Main screen of the app: four fragment tabs switched by a custom tab bar, plus start-up work.
 * onCreate copies the saved phone, password and auto-answer flag into Common statics, starts an
 * update check and GetImageService, and schedules a repeating alarm for SysMessageIntentService.
 * Both server callbacks arrive in postExecute, and the requestType field decides which branch
 * handles them: 1 for the update check, 2 for the APK download. Accepting the update dialog shows
 * a progress dialog, then starts the download, which reports through processUpate and ends in
 * postExecute launching the installer. Each onResume also posts a sign request and clears old dial
 * images on a background thread.
 */
package com.evmelin.wclm1010;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.wclm1010.UI.activity.LoginGetfeeActivity;
import com.evmelin.wclm1010.UI.main.CallLogFragment;
import com.evmelin.wclm1010.UI.main.ContactFragment;
import com.evmelin.wclm1010.UI.main.FindFragment;
import com.evmelin.wclm1010.UI.main.FragmentTabHost;
import com.evmelin.wclm1010.UI.main.MoreFragment;
import com.evmelin.wclm1010.request.DownLoadAPK;
import com.evmelin.wclm1010.request.RequestTask;
import com.evmelin.wclm1010.request.RequestTaskInterface;
import com.evmelin.wclm1010.request.UpdateProcessInterface;
import com.evmelin.wclm1010.service.GetImageService;
import com.evmelin.wclm1010.service.SysMessageIntentService;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.ParseXML;
import com.evmelin.wclm1010.tools.Preferences;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity
 * @description 程序主界面
 */
public class MainActivity extends  FragmentActivity implements View.OnClickListener, UpdateProcessInterface, RequestTaskInterface {

    /**
     * Set in onCreate and returned by getInstance; nothing in this class clears it, so it holds
     * the most recently created instance.
     */
    private static MainActivity mInstance;

    private FragmentTabHost mTabHost;
    public LinearLayout mTabbar;

    //进度条
    private ProgressBar mProgressBar;
    /**
     * Created by showUpdateDialog and dismissed in both postExecute branches.
     */
    private AlertDialog mProgressDialog;
    /**
     * One field serves both RequestTask and DownLoadAPK callbacks, so it must be set before each
     * request starts.
     */
    private int requestType = 0;  //0 默认状态; 1:检查更新版本; 2:下载APK升级包
    /**
     * Filled from the update response's url element; while it is empty, downloadAPK starts
     * nothing.
     */
    private String mAPKUrlPath = "";  //APK升级包URL地址

    //页面底部TAB控件文本
    TextView mtvDial, mtvContact, mtvRecharge, mtvMore;

    /**
     * Parallel arrays indexed by tab position: index i gives the fragment, icon and tag/label of
     * tab i. initView loops to mFragmentArray.length, so the other two arrays must be at least as
     * long.
     */
    private Class mFragmentArray[] = {CallLogFragment.class, ContactFragment.class, FindFragment.class, MoreFragment.class};
    private int mImageViewArray[] = {R.drawable.ic_tab_dial_n, R.drawable.ic_tab_contact_n, R.drawable.ic_tab_recharge_n, R.drawable.ic_tab_more_n};

    private String mTextViewArray[] = {"拨打", "联系人", "充值", "更多"};

    //定时启动系统消息服务
    private static AlarmManager am;
    /**
     * Static and overwritten by each startPendingIntent call.
     */
    private static PendingIntent pendingIntent;

    /**
     * 程序主界面初始化
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede initView, whose findViewById calls need this layout.
        setContentView(R.layout.activity_tab_main);

        mInstance = this;

        //初始化界面
        initView();

        //初始化变量
        Preferences preferences = new Preferences(MainActivity.this);
        // These Common statics are what request_sign sends on every onResume.
        Common.myPhone = preferences.getPreferenceStringValue("my_phone");
        Common.myPassword = preferences.getPreferenceStringValue("my_password");

        Common.mIsAutoAnswer = preferences.getPreferenceBooleanValue("auto_ring");

        //在线检查更新版本
        MobclickAgent.updateOnlineConfig(MainActivity.this);
        // Sets requestType to 1, so the reply is handled by the first branch of postExecute.
        this.checkUpdateAPK();

        Intent getImageServicesIntent = new Intent(this, GetImageService.class);
        startService(getImageServicesIntent);
        // Runs on every onCreate. The same context, component and request code 0 yield a matching
        // PendingIntent, and AlarmManager replaces an existing alarm for it rather than adding
        // one.
        startPendingIntent(this);
    }

    /**
     * Returns null until a MainActivity has been created.
     */
    public static final MainActivity getInstance() {
        return mInstance;
    }

    /**
     * 初始化TAB控件
     */
    private void initView(){
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // R.id.realtabcontent is the container the tab fragments are placed in.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < mFragmentArray.length; i++) {
            // The label doubles as the tab tag, so tab 0's tag is 拨打.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextViewArray[i])
                    .setIndicator(mTextViewArray[i], getResources().getDrawable(mImageViewArray[i]));
            mTabHost.addTab(tabSpec, mFragmentArray[i], null);
        }

        // Tab switches go through these text views and onClick, not through the host's own
        // indicators.
        mTabbar = (LinearLayout)findViewById(R.id.tabbar);
        mtvDial = (TextView)findViewById(R.id.tv_dial);
        mtvDial.setOnClickListener(this);
        mtvDial.setSelected(true);
        mtvContact = (TextView)findViewById(R.id.tv_contact);
        mtvContact.setOnClickListener(this);
        mtvRecharge = (TextView)findViewById(R.id.tv_recharge);
        mtvRecharge.setOnClickListener(this);
        mtvMore = (TextView)findViewById(R.id.tv_more);
        mtvMore.setOnClickListener(this);

        mTabHost.setCurrentTab(0);

        mtvDial.setSelected(true);
    }

    /**
     * 消除TabSelect状态
     */
    private void clearIndicatorState() {
        mtvDial.setSelected(false);
        mtvContact.setSelected(false);
        mtvRecharge.setSelected(false);
        mtvMore.setSelected(false);
    }

    /**
     * 设置When replace Fragment
     * @param index
     */
    public  void setCurrentFragment(int index) {
        // Choosing another tab switches the fragment and moves the highlight. Tapping dial while
        // already on tab 0 toggles the dial pad instead. Tapping any other tab that is already
        // current does nothing, e.g. tapping recharge again on tab 2.
        if (mTabHost.getCurrentTab() != index) {
            mTabHost.setCurrentTab(index);
            // Clearing all four first leaves exactly one highlighted for indices 0–3.
            clearIndicatorState();
            switch (index) {
                case 0:
                    mtvDial.setSelected(true);
                    break;
                case 1:
                    mtvContact.setSelected(true);
                    break;
                case 2:
                    mtvRecharge.setSelected(true);
                    break;
                case 3:
                    mtvMore.setSelected(true);
                    break;
                // An index outside 0–3 is still passed to the tab host but leaves no text
                // highlighted.
                default:
                    break;
            }
        }else if(((mTabHost.getCurrentTab() == 0) && (index == 0))){
            //再次点击拨打标签时切换拨号盘显示
            CallLogFragment.getInstance().showOrHideDial();
        }
    }

    /**
     * click other action
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Bar order dial, contact, recharge, more maps to 0, 1, 2, 3, matching mFragmentArray.
        switch (v.getId()) {
            case R.id.tv_contact:
                setCurrentFragment(1);
                break;
            case R.id.tv_dial:
                setCurrentFragment(0);
                break;
            case R.id.tv_more:
                setCurrentFragment(3);
                break;
            case R.id.tv_recharge:
                setCurrentFragment(2);
                break;
        }
    }

    /**
     * 界面恢复
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The sign request is repeated on every return to this screen, not only on first start.
        request_sign();

        // Deletion runs off the main thread so file I/O does not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils fileUtils = new FileUtils();
                fileUtils.deleteFileByDate(Common.getDialImageDirPath());
            }
        }).start();
    }

    /**
     * 界面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * startPendingIntent
     * @param context
     */
    public static void startPendingIntent(Context context){
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SysMessageIntentService.class);
        // Flags 0 with request code 0 make every call resolve to the same service PendingIntent.
        pendingIntent = PendingIntent.getService(context, 0 , intent, 0);  //需要定时执行的动作

        // 1,800,000 ms (30 min) plus a random 0 to just under 100,000 ms; e.g. a draw of 0.5 gives
        // 1,850,000 ms. Each schedule therefore repeats every 30 min to just under 31 min 40 s.
        long timeOrLengthofWait = 1800*1000 + (long)(Math.random()*1000*100);  //执行间隔时间
        long startTime = System.currentTimeMillis() + 5*1000;  //第一次开始的时间
        // RTC uses wall-clock time and does not wake a sleeping device; the alarm fires once it is
        // awake.
        am.setRepeating(AlarmManager.RTC,startTime, timeOrLengthofWait,pendingIntent);
    }

    /**
     * 发送注册请求注册
     */
    private void request_sign(){
        // The query is appended to the submitSignPath prefix. Only the password goes through
        // Uri.encode; the phone is appended as stored.
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        StringBuilder path = new StringBuilder();
        path.append(Common.submitSignPath());
        path.append("regnum=" + Common.myPhone);
        path.append("&regpwd=" + Uri.encode(Common.myPassword));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, path.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only a non-empty reply whose Ret is "0" opens LoginGetfeeActivity; every other
                // reply is ignored.
                if(response != null && response.length() > 0){
                    String status = ParseXML.parseResponseXML(response, "Ret");
                    if(status.equals("0")){ //注册成功
                        Intent intent = new Intent(MainActivity.this, LoginGetfeeActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are dropped, and the next onResume simply sends the request again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * 更新APK版本
     */
    private void checkUpdateAPK() {

        requestType = 1;
        String path = Common.submitUpdatePath();
        // Empty body, POST, and this activity as the callback that receives postExecute.
        RequestTask requestTask = new RequestTask(this, path, "", "POST", this);
        requestTask.execute();
    }

    /**
     * 提示更新升级
     */
    private void showUpdateVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("软件更新")
                .setMessage("检查到新的版本,是否更新")
                .setPositiveButton("更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The progress dialog must exist before the download starts,
                                // because processUpate writes to the mProgressBar created there.
                                showUpdateDialog(); //显示进度
                                downloadAPK(); //下载新的APK
                            }
                        })
                .setNegativeButton("暂不更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * 下载APK升级包
     */
    private void downloadAPK() {

        // Set even when no URL was received; in that case the method ends without starting a
        // download.
        requestType = 2;
        if(mAPKUrlPath.length() > 0){
            DownLoadAPK downLoadAPK = new DownLoadAPK(this, mAPKUrlPath, this, this);
            downLoadAPK.execute();
        }
    }

    /**
     * 通知更新
     */
    private void showUpdateDialog(){
        View v = LayoutInflater.from(this).inflate(R.layout.update_probar, null);
        // Kept in a field so that processUpate can update it from download progress.
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("正在更新...                              ").setView(v);
        mProgressDialog = builder.create();
        mProgressDialog.show();
    }

    /**
     * 获取服务器端消息返回
     * @param result
     */
    @Override
    public void postExecute(String result) {

        if(requestType == 1){

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
            // An empty or missing reply means no update is offered.
            if(result == null || result.length() == 0){
                return;
            }
            String status = ParseXML.parseResponseXML(result, "Ret");
            if(status != null && status.equals("0")){
                // The url element is stored for downloadAPK before the user is asked.
                mAPKUrlPath = ParseXML.parseResponseXML(result, "url");

                //检查版本更新
                this.showUpdateVersionDialog();
            }
        }
        // In this branch the result is the downloaded file's path, and null means the download
        // failed.
        if(requestType == 2){
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
            if(result == null){ //下载失败
                return;
            }
            //开始安装
            String appPath = Environment.getExternalStorageDirectory()
                    + "/" + Common.mApkName;
            // A file at external storage plus "/" plus Common.mApkName is opened in the installer
            // directly. A file anywhere else first gets chmod 644 so the installer can read it.
            if (result.equals(appPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(result)),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            }else{
                List<String> args = new ArrayList<String>();
                args.add("chmod");
                args.add("644"); //安装程序可读，其他程序不能改写
                args.add(result);
                ProcessBuilder builder = new ProcessBuilder(args);
                try {
                    // If starting chmod throws IOException, the trace is printed and the installer
                    // is not launched.
                    builder.start();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(result)),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新进度
     * @param process
     */
    @Override
    public void processUpate(int process) {
        // mProgressBar comes from showUpdateDialog.
        mProgressBar.setProgress(process);
    }

    /**
     * 监听Back键
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back sends the whole task to the background instead of finishing, so this activity
            // and its state stay alive.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
