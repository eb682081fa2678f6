/*
 * Shows a system message passed in by intent, with one button that opens MainActivity and one that
 * simply closes.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.szdh1004.MainActivity;
import com.evmelin.szdh1004.R;

public class SysMsgInterstitial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysmsg_tip);

		Button app = (Button) findViewById(R.id.notify_app);
		app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchToApp();
			}
		});
		Button cancel = (Button) findViewById(R.id.notify_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvMsg = (TextView) findViewById(R.id.tv_sys_msg);
		// Precondition: the launching intent must carry a String extra "SYS_MSG". If it is absent,
		// getStringExtra returns null and toString() throws.
		tvMsg.setText(getIntent().getStringExtra("SYS_MSG")
				.toString());
	}

	/**
	 * Starts the main screen first, then finishes so that this activity does not stay on the back
	 * stack.
	 */
	void switchToApp() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
