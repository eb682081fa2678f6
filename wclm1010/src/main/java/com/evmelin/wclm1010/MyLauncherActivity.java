/*
 * Loading screen that restores the saved phone and password into Common. After 1000 ms it opens
 * MainActivity if a phone is saved, or LoginActivity otherwise, and finishes itself so that Back
 * does not return to it.
 */
package com.evmelin.wclm1010;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evmelin.wclm1010.UI.activity.LoginActivity;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Preferences;

/**
 * @ClassName: MyLauncherActivity 
 * @Description: 程序Loading界面
 *
 */
public class MyLauncherActivity extends Activity {

    private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		//初始化前端参数
		Preferences mPreferences = new Preferences(MyLauncherActivity.this);
		// Stored in statics so later screens can read the saved login without reloading
		// preferences.
		Common.myPhone = mPreferences.getPreferenceStringValue("my_phone");
		Common.myPassword = mPreferences.getPreferenceStringValue("my_password");
		
		mHandler = new Handler();
		//延时1000ms跳转到登录界面或主界面
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				//判断是否需要跳转到MainActivity界面
				if (Common.myPhone != null && Common.myPhone.length() > 0) {
					Intent intent = new Intent(MyLauncherActivity.this, MainActivity.class);
					startActivity(intent);
					MyLauncherActivity.this.finish();
				} else {
					Intent intent = new Intent(MyLauncherActivity.this, LoginActivity.class);
					startActivity(intent);
					MyLauncherActivity.this.finish();
				}
				MyLauncherActivity.this.finish();
			}
		}, 1000);
	}

}
