/*
 * Dial settings screen with four checkboxes: key tone, key vibration, wait ringtone and auto
 * answer. Each box is tied to one boolean preference key. initView shows the saved values first
 * and only then registers the listener. onCheckedChanged saves every change. The auto-answer box
 * also updates the global Common.mIsAutoAnswer so the rest of the app sees it without reading
 * preferences again. The title back icon finishes the activity.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Preferences;

/**
 * 拨号设置：按键音、按键震动、等待铃声、自动接听
 */
public class DialSetActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private CheckBox mcbKeyTone;
	private CheckBox mcbKeyVibrate;
	private CheckBox mcbWaitRing;
	private CheckBox mcbAutoRing;

	private Preferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_set);

		// Must be created before initView, which reads the saved values from it.
		mPreferences = new Preferences(this);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("拨号设置");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		mcbKeyTone = (CheckBox) findViewById(R.id.cb_key_tone);
		mcbKeyVibrate = (CheckBox) findViewById(R.id.cb_key_vibrate);
		mcbWaitRing = (CheckBox) findViewById(R.id.cb_wait_ring);
		mcbAutoRing = (CheckBox) findViewById(R.id.cb_auto_ring);

		// 先显示已保存的设置，再监听改变
		mcbKeyTone.setChecked(mPreferences.getPreferenceBooleanValue("dial_key_tone"));
		mcbKeyVibrate.setChecked(mPreferences.getPreferenceBooleanValue("dial_key_vibrate"));
		mcbWaitRing.setChecked(mPreferences.getPreferenceBooleanValue("call_wait_ring"));
		mcbAutoRing.setChecked(mPreferences.getPreferenceBooleanValue("auto_ring"));

		// Registered only after the setChecked calls above. If registered earlier, each setChecked
		// would call onCheckedChanged and write the loaded values back, and it would also set
		// Common.mIsAutoAnswer during setup.
		mcbKeyTone.setOnCheckedChangeListener(this);
		mcbKeyVibrate.setOnCheckedChangeListener(this);
		mcbWaitRing.setOnCheckedChangeListener(this);
		mcbAutoRing.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Dispatches on the view id. Each case writes under the same key that initView read, so
		// the box shows the saved state the next time the screen opens.
		switch (buttonView.getId()) {
		case R.id.cb_key_tone:
			mPreferences.setPreferenceBooleanValue("dial_key_tone", isChecked);
			break;
		case R.id.cb_key_vibrate:
			mPreferences.setPreferenceBooleanValue("dial_key_vibrate", isChecked);
			break;
		case R.id.cb_wait_ring:
			mPreferences.setPreferenceBooleanValue("call_wait_ring", isChecked);
			break;
		case R.id.cb_auto_ring:
			mPreferences.setPreferenceBooleanValue("auto_ring", isChecked);
			// Only this box also changes a static flag shared with other code; the other three are
			// only saved to preferences.
			Common.mIsAutoAnswer = isChecked;
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		default:
			break;
		}
	}
}
