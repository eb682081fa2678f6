/*
 * Reacts to phone-state broadcasts. On ringing, it may start AutoAnswerIntentService, and when
 * Common.mShowAutoAnswer is set it broadcasts an incoming-call action and adds a floating caller
 * view to the window. On idle, it removes that view. The view belongs to MyApplication and is only
 * referenced here. The one-shot flag Common.mShowAutoAnswer is cleared after each ringing event,
 * so later rings do nothing until other code sets it again.
 */
package com.evmelin.szdh1004.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmelin.szdh1004.MainActivity;
import com.evmelin.szdh1004.MyApplication;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.service.AutoAnswerIntentService;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;

public class AutoAnswerReceiver extends BroadcastReceiver {

	private View mCallPhoneWidget;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The polled call state is checked alongside the intent's EXTRA_STATE, so either source
		// reporting ringing or idle is enough to take that branch.
		int callState = telephonyManager.getCallState();

		String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// The view is re-read on every broadcast from the application object; if that object is
		// null, the field keeps its current value.
		if(MyApplication.getInstance()!=null){
			mCallPhoneWidget = MyApplication.getInstance().mCallPhoneWidget;
		}
		Log.i("AutoAnswerReceiver", "callState = " + callState + " extraState = " + extraState, true);

		try {
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState) || callState == TelephonyManager.CALL_STATE_RINGING) { // 来电铃声状态

				if (Common.mShowAutoAnswer && Common.mIsAutoAnswer) { // 自动接听
					Intent autoAnswerIntent = new Intent(context,
							AutoAnswerIntentService.class);
					context.startService(autoAnswerIntent);
				}

				if (Common.mShowAutoAnswer) { // 显示自动接听窗体
					Intent callingIntent = new Intent(
							"com.common.in.coming.calling.action");
					context.sendBroadcast(callingIntent);

					if (MainActivity.getInstance() != null)
						showCallPhoneWidget(context);
				}
				// The flag is cleared even when nothing was shown, so auto-answer and the widget
				// act only on the first ringing broadcast after the flag is set.
				Common.mShowAutoAnswer = false;
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)
					|| callState == TelephonyManager.CALL_STATE_IDLE) { // 通话结束状态
				
				if (MainActivity.getInstance() != null) {
					clearCallPhoneWidget(context);
				}
			}
		} catch (Exception e) {
			// Any failure also clears the flag, so a broken ringing pass is not retried on the
			// next broadcast.
			Common.mShowAutoAnswer = false;
		}
	}

	// 来电时 显示来电悬浮窗
	private void showCallPhoneWidget(final Context context) {

		if (mCallPhoneWidget != null) {
			mCallPhoneWidget.findViewById(R.id.ic_cha).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clearCallPhoneWidget(context);
						}
					});

			if (Common.mCallName != null && Common.mCallName.length() > 0)
				((TextView) mCallPhoneWidget.findViewById(R.id.tv_callphone))
						.setText(Common.mCallName);
			else
				((TextView) mCallPhoneWidget.findViewById(R.id.tv_callphone))
						.setText(Common.mCallPhone);

			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.x = 0;
			// Shifts the window by minus half the stored screen height, e.g. a height of 1920
			// gives y = -960.
			layoutParams.y = -Common.mHeightPixels / 2;
			windowManager.addView(mCallPhoneWidget, layoutParams);
		}
	}

	// 通话结束/取消来电时 从WINDOW中移除来电悬浮窗
	public void clearCallPhoneWidget(Context context) {
		if (null == mCallPhoneWidget)
			return;

		// Removes the view only while it is shown, since removeView on a view that is not attached
		// to this window manager throws.
		if (mCallPhoneWidget.isShown()) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mCallPhoneWidget);
		}
	}

}
