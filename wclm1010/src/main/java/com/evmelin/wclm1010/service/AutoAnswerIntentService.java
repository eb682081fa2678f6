/*
 * Answers the ringing call each time it is started: from Android 8.0 through TelecomManager, and
 * before that by broadcasting a headset-hook key press as media-button events. IntentService runs
 * this work on its worker thread, and the contents of the started intent are never read.
 */
package com.evmelin.wclm1010.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.evmelin.wclm1010.tools.Log;

/**
 * 自动接听回拨来电
 */
public class AutoAnswerIntentService extends IntentService {
	private static final String TAG = "AutoAnswerIntentService";

	public AutoAnswerIntentService() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// 需要 ANSWER_PHONE_CALLS 权限
				TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
				if (telecomManager != null) {
					telecomManager.acceptRingingCall();
				}
			} else {
				// 模拟耳机按键接听
				Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
				// Sending down and then up makes one full key press, and each broadcast reaches
				// only receivers that hold CALL_PRIVILEGED.
				sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
			}
			Log.i(TAG, "自动接听", true);
		} catch (SecurityException e) {
			Log.i(TAG, "没有接听电话的权限 = " + e.getMessage(), true);
		}
	}
}
