/*
 * Asks how to call the number in Common.mCallPhone. The first button opens CallingActivity, the
 * second places an ordinary phone call, and the third closes the screen. The header shows the
 * contact name when one is set and the number otherwise.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.tools.Common;

public class SelectCallActivity extends Activity implements View.OnClickListener{

	private Button mbtCallFree, mbtCallNor, mbtnCancel;
	private TextView mtvDisplayName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_select);
		mbtCallFree = (Button) findViewById(R.id.bt_call_1);
		mbtCallNor = (Button) findViewById(R.id.bt_call_2);
		mbtnCancel = (Button) findViewById(R.id.bt_cancel);
		mbtnCancel.setOnClickListener(this);
		mbtCallFree.setOnClickListener(this);
		mbtCallNor.setOnClickListener(this);
		mtvDisplayName = (TextView) findViewById(R.id.tv_diaplay_name);
		// Both a null and an empty name fall back to showing the number.
		if (Common.mCallName != null && Common.mCallName.length() > 0) {
			mtvDisplayName.setText(Common.mCallName);
		} else {
			mtvDisplayName.setText(Common.mCallPhone);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_call_1:
			Intent intent = new Intent(this, CallingActivity.class);
			this.startActivity(intent);
			// Called right after startActivity so that this transition uses the slide animations
			// instead of the default one.
			this.overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
			finish();
			break;
		case R.id.bt_call_2:
			// ACTION_CALL dials straight away without the dialer and requires the CALL_PHONE
			// permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Common.mCallPhone));
			startActivity(callIntent);
			finish();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		}
	}
}
