/*
 * Shows an incoming-call panel and can start auto-answer, driven by phone-state broadcasts. When a
 * call rings it reads the shared flags in Common, may start AutoAnswerIntentService, broadcasts an
 * incoming-call action and lays the panel view held by MyApplication over the screen. When the
 * call goes idle it removes that panel. Common.mShowAutoAnswer is cleared after each ringing
 * event, so the panel and the service only run again after other code sets it back to true.
 */
package com.evmelin.wclm1010.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmelin.wclm1010.MainActivity;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.service.AutoAnswerIntentService;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;

public class AutoAnswerReceiver extends BroadcastReceiver {
	
	/**
	 * Refreshed from MyApplication on every broadcast; it stays null when neither supplies a view,
	 * and showing then does nothing.
	 */
	private View mCallPhoneWidget = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Both the live call state and the broadcast's EXTRA_STATE are read, and either one
		// reporting a state is enough to take that branch.
		int callState = telephonyManager.getCallState();
		String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// 获取自动接听的Widget
		if (MyApplication.getInstance() != null) {
			mCallPhoneWidget = MyApplication.getInstance().mCallPhoneWidget;
		}
		Log.i("AutoAnswerReceiver", "callState = " + callState + " extraState = " + extraState, true);
		try {
			// Ringing is tested first, so it wins when the two sources disagree, e.g. EXTRA_STATE
			// ringing while callState is idle.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState) || callState == TelephonyManager.CALL_STATE_RINGING) { // 来电响铃
				// 启动AutoAnswerIntentService开始自动接听电话
				if (Common.mShowAutoAnswer && Common.mIsAutoAnswer) {
					// Runs only when both mShowAutoAnswer and mIsAutoAnswer are true.
					context.startService(new Intent(context, AutoAnswerIntentService.class));
				}
				// 显示来电面板
				if (Common.mShowAutoAnswer) {
					// 广播来电通知
					Intent callingIntent = new Intent("com.common.in.coming.calling.action");
					// Sent whenever mShowAutoAnswer is set, even when MainActivity is not alive.
					context.sendBroadcast(callingIntent);
					// 如果程序活着
					if (MainActivity.getInstance() != null) {
						showCallPhoneWidget(context);
					}
				}
				// Ringing is handled once: later ringing broadcasts skip the service and the panel
				// until the flag is set true again.
				Common.mShowAutoAnswer = false;
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState) || callState == TelephonyManager.CALL_STATE_IDLE) { // 挂断电话
				// 如果程序活着
				if (MainActivity.getInstance() != null) {
					clearCallPhoneWidget(context);
				}
			}
		} catch (Exception e) {
			// Any failure, such as addView throwing, also clears the flag, so the next broadcast
			// does not retry.
			Common.mShowAutoAnswer = false;
		}
	}

	/**
	 * 设置Widget内容并显示
	 */
	private void showCallPhoneWidget(final Context context) {
		if (mCallPhoneWidget == null) {
			return;
		}
		// The close icon removes the panel before the call ends.
		mCallPhoneWidget.findViewById(R.id.ic_cha).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCallPhoneWidget(context);
			}
		});
		// 设置文本信息
		if (Common.mCallName != null && Common.mCallName.length() > 0) {
			((TextView) mCallPhoneWidget.findViewById(R.id.tv_callphone)).setText(Common.mCallName);
		} else {
			((TextView) mCallPhoneWidget.findViewById(R.id.tv_callphone)).setText(Common.mCallPhone);
		}

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The priority-phone window type places the panel above the call screen, and
		// FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.x = 0;
		// Moves the panel up by half of Common.mHeightPixels, e.g. a height of 1280 gives y =
		// -640.
		params.y = -Common.mHeightPixels / 2;
		windowManager.addView(mCallPhoneWidget, params);
	}

	/**
	 * 清空通话面板
	 */
	public void clearCallPhoneWidget(Context context) {
		// isShown is true only for an attached, visible view, so removeView is never called on a
		// panel that was never added.
		if (mCallPhoneWidget != null && mCallPhoneWidget.isShown()) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mCallPhoneWidget);
		}
	}
}
