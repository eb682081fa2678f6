package com.evmelin.szdh1004.service;

import android.app.IntentService;
import android.content.Intent;

import com.evmelin.szdh1004.UI.activity.SysMsgInterstitial;
import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;
import com.evmelin.szdh1004.tools.Preferences;

/**
 * 定时查询系统消息, 有消息时弹出显示
 * */
public class SysMessageIntentService extends IntentService {

	public SysMessageIntentService() {
		super("SysMessageIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 闹钟启动时程序可能没有运行, 手机号从设置中读取
		if (Common.myPhone == null || Common.myPhone.length() == 0) {
			Common.myPhone = new Preferences(this)
					.getPreferenceStringValue("my_phone");
		}
		// A blocking request is fine here, because onHandleIntent runs on a worker thread.
		String result = RequestTask.request(Common.submitQueryTextPath(),
				Common.getQueryXML("sys_msg"), "POST");
		String msg = RequestTask.getContent(result);
		Log.i("SysMessageIntentService", "系统消息 = " + msg, true);
		// A null or empty message shows nothing.
		if (msg != null && msg.length() > 0) {
			Intent msgIntent = new Intent(this, SysMsgInterstitial.class);
			// Starting an activity from a service context requires a new task.
			msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			msgIntent.putExtra("SYS_MSG", msg);
			startActivity(msgIntent);
		}
	}
}
