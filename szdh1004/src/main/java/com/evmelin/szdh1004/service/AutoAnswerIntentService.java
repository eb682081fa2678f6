package com.evmelin.szdh1004.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.evmelin.szdh1004.tools.Log;

/**
 * 自动接听回拨的来电
 * */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// From API 26 the ringing call is answered through TelecomManager. Older systems get a
			// headset hook press and release, sent only to receivers holding CALL_PRIVILEGED.
			// Failures are only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
				tm.acceptRingingCall();
			} else {
				// 旧系统: 模拟耳机按键接听
				sendHeadsetHook(KeyEvent.ACTION_DOWN);
				sendHeadsetHook(KeyEvent.ACTION_UP);
			}
			Log.i("AutoAnswerIntentService", "自动接听", true);
		} catch (Exception e) {
			Log.i("AutoAnswerIntentService", "自动接听失败 = " + e, true);
		}
	}

	private void sendHeadsetHook(int action) {
		Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action,
				KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonIntent, "android.permission.CALL_PRIVILEGED");
	}
}
