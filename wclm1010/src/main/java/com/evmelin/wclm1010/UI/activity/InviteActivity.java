package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;

import org.json.JSONObject;

/**
 * 邀请好友：从服务器获取邀请文字，通过短信发送
 */
public class InviteActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog;
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		initView();
		request();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("邀请好友");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		findViewById(R.id.bt_invite).setOnClickListener(this);

		mTextView = (TextView) findViewById(R.id.tv_content);
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	private void request() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		String url = Common.submitQueryTextPath();
		StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				Log.i("InviteActivity", s, true);
				if (s != null && s.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(s);
						if (jsonObject.getString("status").equals("1")) {
							JSONObject item = jsonObject.getJSONArray("data").getJSONObject(0);
							mTextView.setText(item.getString("content"));
						}
					} catch (Exception e) {
						Log.i("InviteActivity", "解析失败 = " + e.getMessage(), true);
					}
				}
				mProgressDialog.dismiss();
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(InviteActivity.this, "请求失败,请检查网络", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}) {
			// 以XML格式提交请求参数
			@Override
			public byte[] getBody() {
				String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>invite</type><uid>" + Common.mInfoId + "</uid><phone>" + Common.myPhone + "</phone></data>";
				byte[] b;
				try {
					b = requestParam.getBytes("utf-8");
				} catch (Exception e) {
					b = requestParam.getBytes();
				}
				return b;
			}
		};
		requestQueue.add(request);
	}

	/**
	 * 打开短信界面，内容为邀请文字
	 */
	private void sendInviteSms() {
		String content = mTextView.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "邀请内容获取失败,请稍后重试", Toast.LENGTH_SHORT).show();
			request();
			return;
		}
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
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.bt_invite:
			sendInviteSms();
			break;
		default:
			break;
		}
	}
}
