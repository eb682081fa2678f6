/*
 * Places an outgoing call through the server and shows a waiting screen meanwhile. onCreate loads
 * the saved credentials into Common and may start the ringing service. It takes the number from a
 * tel: URI, fills the name and area labels from Common, registers a receiver for the incoming-call
 * broadcast and fires the call request. The screen closes after 20 seconds, on cancel, or on the
 * broadcast. onDestroy undoes each of these steps and clears the shared Common call fields, so the
 * next call starts from empty values.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.service.MediaPlayService;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.ImageDownLoader;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Preferences;
import com.evmelin.wclm1010.tools.Utils;

import org.json.JSONArray;

public class CallingActivity extends Activity {

	private TextView mtvName;
	private TextView mtvAera;
	private TextView mtvCancel;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. Each instance must see both calls, or
	 * the unregister throws.
	 */
	private CallingReceiver mCallingReceiver;
	private ImageView mImageViewLoading1;
	private ImageView mImageViewLoading2;
	
	private ImageView mImageCall; //广告图片

	/**
	 * Holds the 20-second auto-close. onDestroy clears it so finish is not posted to an activity
	 * that has already gone.
	 */
	private Handler mHandler;
	private Preferences mPreferences;
	private FileUtils mFileUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calling3);
	
		mPreferences = new Preferences(this);
		// request_call builds its URL from these static fields, so they are refreshed from
		// preferences before any request is made.
		Common.myPhone = mPreferences.getPreferenceStringValue("my_phone");
		Common.myPassword = mPreferences.getPreferenceStringValue("my_password");
		mFileUtils = new FileUtils();
		
		// The same preference is checked again in onDestroy to stop the service. If the value
		// changes while this screen is open, start and stop will not match.
		if (mPreferences.getPreferenceBooleanValue("call_wait_ring")) {
			// 启动音乐Service
			Intent musicIntent = new Intent(this, MediaPlayService.class);
			startService(musicIntent);
		}

		Intent intent = getIntent();
		if (intent != null) {
			String phone = intent.getStringExtra("phone");
			Log.i("CallingActivity", "phone1 = " + phone, true);
			// The URI is used only when there is no "phone" extra. It has the "tel:" prefix
			// stripped and is stored in Common.mCallPhone. Otherwise Common.mCallPhone keeps the
			// value it already had.
			if (phone == null &&  intent.getData() != null) {
				phone = intent.getData().toString();
				if (phone != null) {
					phone = phone.replace("tel:", "");
					Common.mCallPhone = phone;
					Log.i("CallingActivity", "phone2 = " + phone, true);
				}
			}	
		}

		// This only warns the user. The call request below still goes out, with an empty or null
		// account.
		if (Common.myPhone==null || Common.myPhone.equals("")) {
			Toast.makeText(this, "请先登陆", Toast.LENGTH_LONG).show();
		}
		
		initView();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.common.in.coming.calling.action");
		
		mCallingReceiver = new CallingReceiver();
		registerReceiver(mCallingReceiver, filter);
		
		// Runs after initView, so the labels already show the value of Common.mCallPhone that the
		// request sends.
		request_call();

		// 20秒后自动关闭页面
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 20 * 1000); 
		
		startLoadingAnimation();
		
		displayImage();
	}

	
	private void displayImage() {
		try {
			String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mCallWaitTxtFileName);
			if (str != null) {
				Log.i("CallingActivity", "拨打页面广告信息 = "+str, true);
				// The position read below is a random 0 to 9 taken modulo the array length. For
				// example, 7 with three entries gives 1. An empty array makes the modulo throw,
				// and the catch leaves the default image.
				JSONArray jsonArray = new JSONArray(str);
				
				// 随机选取一条广告
				int position = ((int)(Math.random()*10))%jsonArray.length();
				
				String url = jsonArray.getJSONObject(position).getString("img");
				
				Log.i("CallingActivity", "拨打页面广告url = "+url, true);
				ImageDownLoader downLoader = new ImageDownLoader(this);
				// A bitmap returned at once is applied after this call, and the listener applies
				// one passed to it later. Both paths set it the same way.
				Bitmap bitmap = downLoader.downloadImage(Common.getDialImageDirPath(), url, new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						Drawable drawable = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
						mImageCall.setBackgroundDrawable(drawable);	
					}
				});
				if (bitmap != null) {
						Drawable drawable = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
						mImageCall.setBackgroundDrawable(drawable);
				}
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message on this handler, including the
		// 20-second finish.
		mHandler.removeCallbacksAndMessages(null); // 取消20秒后的自动关闭
		
		if (mPreferences.getPreferenceBooleanValue("call_wait_ring")) {
			// 停止音乐service
			Intent musicIntent = new Intent(this, MediaPlayService.class);
			stopService(musicIntent);
		}
		
		unregisterReceiver(mCallingReceiver);
		// Resetting these shared statics keeps the next CallingActivity from showing this call's
		// name, area or auto-answer flag.
		Common.mShowAutoAnswer = false;
		Common.mCallName = "";
		Common.mCallPhone = "";
		Common.mCallAera = "";
	}
	
	private void initView() {
		mtvName = (TextView) findViewById(R.id.tv_name);
		mtvAera = (TextView) findViewById(R.id.tv_aera);
		mtvCancel = (TextView) findViewById(R.id.tv_cancel);
		mImageViewLoading1 = (ImageView) findViewById(R.id.iv_loading1);
		mImageViewLoading2 = (ImageView) findViewById(R.id.iv_loading2);
		mImageCall = (ImageView) findViewById(R.id.iv_call_img);

		// Falls back to the raw number when no contact name was set. A null or empty name is
		// handled the same way.
		if (Common.mCallName!=null && Common.mCallName.length()!=0) {
			mtvName.setText(Common.mCallName);
		} else {
			mtvName.setText(Common.mCallPhone);
		}
		
		if (Common.mCallAera != null) {
			mtvAera.setText(Common.mCallAera);
		}
		Log.i("CallingActivity", "Common.mCallPhone = " + Common.mCallPhone, true);
		
		mtvCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startLoadingAnimation() {
		Animation aLoading1 = AnimationUtils.loadAnimation(this, R.anim.roate_loading_call1);
		Animation aLoading2 = AnimationUtils.loadAnimation(this, R.anim.roate_loading_call2);
		mImageViewLoading1.startAnimation(aLoading1);
		mImageViewLoading2.startAnimation(aLoading2);
	}
	
	private void request_call() {
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		// Every parameter goes in the query string, with the destination URI-encoded and the
		// password passed through Utils.getMD5. A POST is used even though there is no body.
		String url = Common.mWapUrl+"action=wap_call_submit&acctname="+Common.myPhone+"&dest="+Uri.encode(Common.mCallPhone)+"&password="+Utils.getMD5(Common.myPassword);
		StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				Log.i("CallingActivity", "s = "+s, true);
				// Success is decided by searching the reply text for the success phrase, not by
				// parsing it. Common.mShowAutoAnswer is set only on that match.
				if (s != null && s.length()>0) {
					if (s.contains("呼叫成功")) {
						Toast.makeText(CallingActivity.this, "呼叫成功，请稍后", Toast.LENGTH_SHORT).show();
						Common.mShowAutoAnswer = true;
					} else {
						Toast.makeText(CallingActivity.this, "呼叫失败，请重试", Toast.LENGTH_SHORT).show();
					}
					// Any non-empty reply adds a call-log entry, even when the call failed. An
					// empty reply or a network error adds none.
					insertCallLog();
				} else {
					Toast.makeText(CallingActivity.this, "呼叫失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
			
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(CallingActivity.this, "请求失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		});	
		requestQueue.add(request);
	}
	

	/**
	 * Writes one outgoing entry with zero duration, marked as new, for Common.mCallPhone. A cached
	 * name is added only when one is known. Any exception, such as a refused write to the call
	 * log, is printed and otherwise ignored.
	 */
	private void insertCallLog() {
		try {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, Common.mCallPhone);
			values.put(CallLog.Calls.DATE, System.currentTimeMillis());
			values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
			values.put(CallLog.Calls.DURATION, 0);
			values.put(CallLog.Calls.NEW, 1);
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			if (Common.mCallName != null && Common.mCallName.length()>0) {
				values.put(CallLog.Calls.CACHED_NAME, Common.mCallName);
			}
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Finishes the waiting screen when the incoming-call action is broadcast. onDestroy then
	 * handles the cleanup.
	 */
	private class CallingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("CallingActivity", "action = " + intent.getAction(), true);
			if (intent.getAction().equals("com.common.in.coming.calling.action")) {
				finish();
			}
		}	
	};
}
