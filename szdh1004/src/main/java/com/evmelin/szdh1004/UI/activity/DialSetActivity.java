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

	private CheckBox mcbKeyTone, mcbKeyVibrate, mcbWaitRing, mcbAutoRing;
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
		mcbKeyTone = initCheckBox(R.id.cb_key_tone, "dial_key_tone");
		mcbKeyVibrate = initCheckBox(R.id.cb_key_vibrate, "dial_key_vibrate");
		mcbWaitRing = initCheckBox(R.id.cb_wait_ring, "call_wait_ring");
		mcbAutoRing = initCheckBox(R.id.cb_auto_ring, "auto_ring");
	}

	private CheckBox initCheckBox(int id, String key) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(mPreferences.getPreferenceBooleanValue(key));
		checkBox.setTag(key);
		checkBox.setOnClickListener(this);
		return checkBox;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_title_left) {
			finish();
			return;
		}
		// 开关, 设置的key在tag中
		boolean isChecked = ((CheckBox) v).isChecked();
		mPreferences.setPreferenceBooleanValue((String) v.getTag(), isChecked);
		if (v == mcbAutoRing) {
			Common.mIsAutoAnswer = isChecked;
		}
	}
}
