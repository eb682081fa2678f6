/*
 * Shows the dial settings screen, where four check boxes each mirror one boolean preference.
 * Tapping a box writes its new state straight back under the key held in its tag. The auto-answer
 * box also updates the shared Common.mIsAutoAnswer flag, so other code sees the change without
 * rereading preferences.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Preferences;

/**
 * 拨号设置
 * */
public class DialSetActivity extends Activity implements View.OnClickListener {

	private Preferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_set);
		mPreferences = new Preferences(this);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("拨号设置");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		initCheckBox(R.id.cb_key_tone, "dial_key_tone");
		initCheckBox(R.id.cb_key_vibrate, "dial_key_vibrate");
		initCheckBox(R.id.cb_wait_ring, "call_wait_ring");
		initCheckBox(R.id.cb_auto_ring, "auto_ring");
	}

	// 开关显示保存的设置, key放在tag中
	private void initCheckBox(int id, String key) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(mPreferences.getPreferenceBooleanValue(key));
		checkBox.setTag(key);
		checkBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_title_left) {
			finish();
			return;
		}
		// The title back button returned above, so any other click here comes from one of the four
		// boxes wired in initCheckBox, and their tag is always the preference key.
		boolean isChecked = ((CheckBox) v).isChecked();
		mPreferences.setPreferenceBooleanValue((String) v.getTag(), isChecked);
		if (v.getId() == R.id.cb_auto_ring) {
			Common.mIsAutoAnswer = isChecked;
		}
	}
}
