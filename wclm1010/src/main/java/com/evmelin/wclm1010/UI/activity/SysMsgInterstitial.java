/*
 * Shows a system message taken from the launching intent's SYS_MSG extra, with two buttons. One
 * opens MainActivity through switchToApp and closes this screen; the other only closes it.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.wclm1010.MainActivity;
import com.evmelin.wclm1010.R;

public class SysMsgInterstitial extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysmsg_tip);
		
		Button notifyApp = (Button) findViewById(R.id.notify_app);
		notifyApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToApp();
			}
		});
		Button notifyCancel = (Button) findViewById(R.id.notify_cancel);
		notifyCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// "SYS_MSG" 消息内容
		TextView tvSysMsg = (TextView) findViewById(R.id.tv_sys_msg);
		// The launching intent must carry a SYS_MSG string. getStringExtra returns null when it is
		// absent, and calling toString on that null throws.
		tvSysMsg.setText(getIntent().getStringExtra("SYS_MSG").toString());
	}

	/**
	 * Package-private. It is called from the first button's listener and finishes this screen
	 * after starting MainActivity.
	 */
	void switchToApp() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
