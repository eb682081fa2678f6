/*
 * Shows a loading screen for one second, then goes to LoginActivity when no phone number is saved
 * and to MainActivity otherwise, finishing itself in both cases.
 */
package com.evmelin.szdh1004;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evmelin.szdh1004.UI.activity.LoginActivity;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Preferences;

public class MyLauncherActivity extends Activity {

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		Preferences preferences = new Preferences(this);
		Common.myPhone = preferences.getPreferenceStringValue("my_phone");
		Common.myPassword = preferences.getPreferenceStringValue("my_password");

		mHandler = new Handler();
		// The saved phone is loaded into Common before the delay, so the check reads the stored
		// login.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				
				if (Common.myPhone == null || Common.myPhone.length() <= 0) {
					Intent intent = new Intent(MyLauncherActivity.this, LoginActivity.class);
					startActivity(intent);

					finish();
				} else {
					Intent intent = new Intent(MyLauncherActivity.this, MainActivity.class);
					startActivity(intent);

					finish();
				}

				finish();
			}}, 1000);
	}
}
