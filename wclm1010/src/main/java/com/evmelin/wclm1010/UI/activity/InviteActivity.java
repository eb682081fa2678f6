/*
 * Invite screen built on ExplainDetailActivity. It sets the layout, title and type fields before
 * the parent's onCreate runs. Its own button sends the text in mTextView through the phone's
 * messaging app.
 */
package com.evmelin.wclm1010.UI.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evmelin.wclm1010.R;

/**
 * 邀请好友：从服务器获取邀请文字，通过短信发送
 */
public class InviteActivity extends ExplainDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These inherited fields are assigned before super.onCreate, so they are already set while
		// the parent's onCreate runs.
		mLayoutId = R.layout.activity_invite;
		mTitle = "邀请好友";
		mType = "invite";
		super.onCreate(savedInstanceState);
		findViewById(R.id.bt_invite).setOnClickListener(this);
	}

	/**
	 * 打开短信界面，内容为邀请文字
	 */
	private void sendInviteSms() {
		String content = mTextView.getText().toString().trim();
		// Empty text means no invite content is available yet. The user is told, and request() is
		// called again instead of opening an empty message.
		if (content.length() == 0) {
			Toast.makeText(this, "邀请内容获取失败,请稍后重试", Toast.LENGTH_SHORT).show();
			request();
			return;
		}
		// "smsto:" with no number opens the messaging app with the body filled in and the
		// recipient left for the user. The catch covers a device with no app for this intent.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开短信", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_invite) {
			sendInviteSms();
		} else {
			// All other clicks go to the parent's handler.
			super.onClick(v);
		}
	}
}
