/*
 * Reuses the explanation screen to fetch the invite text with query type "invite". When the invite
 * button is pressed, that text is handed to an SMS composer.
 */
package com.evmelin.szdh1004.UI.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.evmelin.szdh1004.R;

/**
 * 邀请好友: 邀请的文字从服务器获取, 用短信发送
 * */
public class InviteActivity extends ExplainDetailActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_invite;
	}

	@Override
	protected String getTitleText() {
		return "邀请好友";
	}

	@Override
	protected String getQueryType() {
		return "invite";
	}

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.bt_invite).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.bt_invite) {
			super.onClick(v);
			return;
		}
		String content = mTextView.getText().toString().trim();
		// Empty text means the fetch hasn't filled the view yet, so it asks again instead of
		// sending a blank message.
		if (content.length() == 0) {
			Toast.makeText(this, "正在获取邀请内容，请稍后", Toast.LENGTH_SHORT).show();
			request();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content);
		// startActivity throws when no app handles smsto:, and that case is reported with a toast.
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "无法发送短信", Toast.LENGTH_SHORT).show();
		}
	}
}
