/*
 * Hosts the four-tab main screen and runs the app's startup network work. onCreate builds the tabs
 * and copies the saved phone, password and auto-answer flag into Common. It then starts an update
 * check and GetImageService, and schedules a repeating alarm for SysMessageIntentService. The
 * update flow runs in order: checkUpdateAPK sets requestType to 1, and postExecute parses the
 * reply and offers a dialog. The dialog's accept button opens a progress dialog, downloadAPK sets
 * requestType to 2, and postExecute then opens the package installer. Each resume clears old files
 * from the dial image directory on a background thread and repeats the sign request.
 */
package com.evmelin.szdh1004;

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
import com.evmelin.szdh1004.UI.activity.LoginGetfeeActivity;
import com.evmelin.szdh1004.UI.main.CallLogFragment;
import com.evmelin.szdh1004.UI.main.ContactFragment;
import com.evmelin.szdh1004.UI.main.FindFragment;
import com.evmelin.szdh1004.UI.main.FragmentTabHost;
import com.evmelin.szdh1004.UI.main.MoreFragment;
import com.evmelin.szdh1004.request.DownLoadAPK;
import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.request.RequestTaskInterface;
import com.evmelin.szdh1004.request.UpdateProcessInterface;
import com.evmelin.szdh1004.service.GetImageService;
import com.evmelin.szdh1004.service.SysMessageIntentService;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.FileUtils;
import com.evmelin.szdh1004.tools.ParseXML;
import com.evmelin.szdh1004.tools.Preferences;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class MainActivity extends FragmentActivity implements View.OnClickListener, UpdateProcessInterface, RequestTaskInterface {

	private static MainActivity mInstance = null;
	/**
	 * Chooses which branch of postExecute reads a callback: 1 for the update check, 2 for the APK
	 * download, 0 before either starts. Both tasks call back into this activity, so the value set
	 * last decides how a result is read.
	 */
	private int requestType = 0;
	private String mAPKUrlPath = "";
	/**
	 * Shared by the update check and the download; postExecute dismisses it in both branches when
	 * it exists.
	 */
	private AlertDialog mProgressDialog;
	private ProgressBar mProgressBar;

	private FragmentTabHost mTabHost;
	public LinearLayout mTabbar;
	TextView mtvDial;        //拨打
	TextView mtvContact;    // 联系人
	TextView mtvRecharge; // 充值
	TextView mtvMore;  //更多

	/**
	 * These three arrays run in parallel: entry i of each gives the fragment, icon and label of
	 * tab i, and the label is also the tab's tag. The order must match the indices used in
	 * setCurrentFragment and onClick: 0 dial, 1 contacts, 2 recharge, 3 more.
	 */
	private Class[] mFragmentArray = { CallLogFragment.class,
			ContactFragment.class,
			FindFragment.class, MoreFragment.class };
	private int[] mImageViewArray = { R.drawable.ic_tab_dial_n,
			R.drawable.ic_tab_contact_n,
			R.drawable.ic_tab_recharge_n, R.drawable.ic_tab_more_n };
	private String[] mTextViewArray = { "拨打", "联系人", "充值", "更多" };
	private static AlarmManager am;
	private static PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		mInstance = this;

		initView();

		// The saved login goes into Common's static fields here, before the first onResume calls
		// request_sign with it.
		Preferences preferences = new Preferences(this);
		Common.myPhone = preferences.getPreferenceStringValue("my_phone");
		Common.myPassword = preferences.getPreferenceStringValue("my_password");
		Common.mIsAutoAnswer = preferences.getPreferenceBooleanValue("auto_ring");

		MobclickAgent.updateOnlineConfig(this);

		checkUpdateAPK();

		Intent startIntent = new Intent(this, GetImageService.class);
		startService(startIntent);
		startPendingIntent(this);
	}

	public static final MainActivity getInstance() {
		return mInstance;
	}

	private void initView() {
        // 首先实例化FragmentTabHost 并进行绑定
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        int count = mFragmentArray.length;
        // The loop bound comes from the fragment array, so the icon and label arrays must be at
        // least as long.
        for (int i = 0; i < count; i++) {
            // 为每一个Tab按钮设置图标、文字和内容
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextViewArray[i]).setIndicator(mTextViewArray[i], getResources().getDrawable(mImageViewArray[i]));
            // 将Tab按钮添加进Tab选项卡中
            mTabHost.addTab(tabSpec, mFragmentArray[i], null);
        }
        mTabbar = (LinearLayout) findViewById(R.id.tabbar);
        mtvDial = (TextView) findViewById(R.id.tv_dial);
        mtvDial.setOnClickListener(this);
        mtvDial.setSelected(true);
        
        mtvContact = (TextView) findViewById(R.id.tv_contact);
        mtvContact.setOnClickListener(this);
        mtvRecharge = (TextView) findViewById(R.id.tv_recharge);
        mtvRecharge.setOnClickListener(this);
        mtvMore = (TextView) findViewById(R.id.tv_more);
        mtvMore.setOnClickListener(this);
        
        mTabHost.setCurrentTab(0);
        mtvDial.setSelected(true);
    }
	
	private void clearIndicatorState() {
		mtvDial.setSelected(false);
		mtvContact.setSelected(false);
		mtvRecharge.setSelected(false);
		mtvMore.setSelected(false);
	}
	
	/**
	 * Switches to tab index and moves the selected state to its indicator by clearing all four
	 * first. Choosing the tab already on screen does nothing, except on tab 0. There a second tap
	 * on dial calls showOrHideDial on CallLogFragment instead of reloading the tab.
	 */
	public void setCurrentFragment(int index) {
		if (mTabHost.getCurrentTab() != index) {
			mTabHost.setCurrentTab(index);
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
			}
		} else if (mTabHost.getCurrentTab() == 0 && index == 0) {
			CallLogFragment callLogFragment = CallLogFragment.getInstance();
			callLogFragment.showOrHideDial();
		}
	}

	@Override
	public void onClick(View v) {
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

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// The deletion runs on its own thread so file work stays off the UI thread, and it starts
		// again on every resume.
		new Thread(new Runnable() {
			public void run() {
				FileUtils fileUtils = new FileUtils();
				fileUtils.deleteFileByDate(Common.getDialImageDirPath());
			}
		}).start();

		request_sign();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}

	/**
	 * Schedules SysMessageIntentService to run 5 seconds from now and then repeatedly. The
	 * interval is 1,800,000 ms (30 minutes) plus Math.random() times 100,000 ms, so it falls
	 * between 1,800,000 and 1,899,999 ms. RTC alarms follow wall-clock time and do not wake a
	 * sleeping device. Request code 0 and flags 0 return the matching existing PendingIntent, so a
	 * second call replaces the earlier alarm rather than adding one.
	 */
	public static void startPendingIntent(Context context) {
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SysMessageIntentService.class);
		pendingIntent = PendingIntent.getService(context,0,intent,0);
		long intervalMillis = 30 * 60 * 1000 + (long)(Math.random() * 1000 * 100);
		long triggerAtMillis = System.currentTimeMillis() + 5 * 1000;

		am.setRepeating(AlarmManager.RTC, triggerAtMillis, intervalMillis,  pendingIntent);
	}

	/**
	 * POSTs the saved phone and the URL-encoded password as query parameters to the sign path.
	 * When the reply's Ret element is 0, it opens LoginGetfeeActivity. An empty reply or a network
	 * error leads to no action.
	 */
	private void request_sign() {
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		String url = Common.submitSignPath() + "regnum=" + Common.myPhone + "&regpwd=" + Uri.encode(Common.myPassword);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						//解析返回的结果
						if (response != null && response.length() > 0) {
							String ret = ParseXML.parseResponseXML(response, "Ret");
							if (ret.equals("0")) {
								Intent intent = new Intent(MainActivity.this, LoginGetfeeActivity.class);
								startActivity(intent);
							}
						}
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
	            });
	     requestQueue.add(stringRequest);
	}

	private void checkUpdateAPK() {
		requestType = 1;

		String url = Common.submitUpdatePath();
		// The activity is passed both as the context and as the callback, so the reply comes back
		// through postExecute.
		RequestTask requestTask = new RequestTask(this, url, "", "POST", this);
		requestTask.execute();
	}

	private void showUpdateVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件更新")
				.setMessage("检查到新的版本,是否更新")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();
						// The progress dialog must exist before downloadAPK starts, because
						// processUpate writes to mProgressBar as soon as progress arrives.
						showUpdateDialog();
						downloadAPK();
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	private void downloadAPK() {
		requestType = 2;
		if (mAPKUrlPath.length() > 0) {
			DownLoadAPK downLoadAPK = new DownLoadAPK(this, mAPKUrlPath, this, this);
			downLoadAPK.execute();
		}
	}

	private void showUpdateDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View v = layoutInflater.inflate(R.layout.update_probar, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正在更新...                              ").setView(v);
		mProgressDialog = builder.create();
		mProgressDialog.show();
	}

	/**
	 * 异步执行处理完成后回调方法
	 * @param result : 异步执行处理返回的结果
	 */
	@Override
	public void postExecute(String result) {
		// Handles the update-check reply; a null or empty result stops here. Ret equal to 0 means
		// a newer version exists, so the url element is stored and the user is asked whether to
		// update.
		if (requestType == 1) {
			//解析返回的结果
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (result == null || result.length() == 0) {
				return;
			}
			String ret = ParseXML.parseResponseXML(result, "Ret");
				if (ret !=null && ret.equals("0")) {
					//解析出新版本的下载地址
					mAPKUrlPath = ParseXML.parseResponseXML(result, "url");
					showUpdateVersionDialog();
			}
		}
		
		// Handles the download result: null means the download failed, and any other value is the
		// path of the saved file.
		if (requestType == 2) {
            if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
            }
            if (result == null) { // 下载失败
                    return;
            }
            String path = Environment.getExternalStorageDirectory() + "/" + Common.mApkName;
            
            // A file named Common.mApkName at the external-storage root opens in the installer
            // directly. Any other path first gets a chmod. If chmod cannot start, the IOException
            // is printed and the installer is not opened.
            if(result.equals(path)){
                    Intent intent = new Intent(Intent.ACTION_VIEW); 
                    intent.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
                    startActivity(intent);    
            }else{
                    String[] command = {"chmod", "644", result}; // 安装程序可读, 其他程序不能改写
                    ProcessBuilder builder = new ProcessBuilder(command);
                    try {
                            builder.start();
                            Intent intent = new Intent(Intent.ACTION_VIEW); 
                            intent.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
                            startActivity(intent);    
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
    }
	}

	/**
	 * 下载进度更新回调方法
	 * @param value : 当前下载进度
	 */
	@Override
	public void processUpate(int value) {
		mProgressBar.setProgress(value);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back sends the whole task to the background instead of finishing the activity, so the
		// tabs keep their state; returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
