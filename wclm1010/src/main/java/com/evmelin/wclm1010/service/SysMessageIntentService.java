/*
 * Asks the server for a system message on a worker thread and, if one arrives, opens
 * SysMsgInterstitial to show it. It first fills Common.myPhone from preferences when it is empty.
 * It then posts an XML body with the channel uid and phone, and expects JSON with status 1 and a
 * non-empty "data" array. An empty reply, another status, empty data or a parse error ends the
 * work without showing anything.
 */
package com.evmelin.wclm1010.service;

import android.app.IntentService;
import android.content.Intent;

import com.evmelin.wclm1010.UI.activity.SysMsgInterstitial;
import com.evmelin.wclm1010.request.HttpEngine;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时查询系统消息，有新消息时弹出SysMsgInterstitial
 */
public class SysMessageIntentService extends IntentService {
	private static final String TAG = "SysMessageIntentService";

	public SysMessageIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 进程可能由闹钟重新启动，此时从配置中读取手机号
		if (Common.myPhone == null || Common.myPhone.length() == 0) {
			Common.myPhone = new Preferences(this).getPreferenceStringValue("my_phone");
		}

		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>sys_msg</type><uid>"
				+ Common.mInfoId + "</uid><phone>" + Common.myPhone + "</phone></data>";
		// IntentService runs onHandleIntent off the main thread, so this blocking request does not
		// freeze the UI.
		String result = new HttpEngine("POST", Common.submitQueryTextPath(), body).requestPost();
		Log.i(TAG, "系统消息 = " + result, true);
		if (result == null || result.length() == 0) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.optInt("status") != 1) {
				return;
			}
			JSONArray dataArr = jsonObject.optJSONArray("data");
			if (dataArr == null || dataArr.length() == 0) {
				return;
			}
			// Only the first element of "data" is shown; any others are ignored. A missing
			// "content" gives "" and so no screen.
			String content = dataArr.getJSONObject(0).optString("content", "");
			if (content.length() > 0) {
				Intent msgIntent = new Intent(this, SysMsgInterstitial.class);
				// NEW_TASK is needed because the activity is started from a service, not from an
				// activity.
				msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				msgIntent.putExtra("SYS_MSG", content);
				startActivity(msgIntent);
			}
		} catch (Exception e) {
			Log.i(TAG, "解析失败 = " + e.getMessage(), true);
		}
	}
}
