/*
 * Loads a block of server-provided text into a scrolling TextView under a "关于我们" title bar.
 * onCreate builds the views first, because request() writes into mTextView once Volley answers.
 * request() shows a blocking progress dialog and POSTs an XML body with type home plus the user id
 * and phone from Common. A JSON reply whose status is "1" has its first data item's content
 * displayed. Either listener closes the dialog, and the back arrow finishes the activity.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.szdh1004.MyApplication;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;

import org.json.JSONObject;

public class AbountActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog;

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
		request();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("关于我们");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.tv_content);

		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	private void request() {
		// Passing false for cancelable means Back cannot close the dialog; only the two listeners
		// below dismiss it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();

		String url = Common.submitQueryTextPath();
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("AbountActivity", s, true);
						if (s != null && s.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(s);
								// Any other status, a missing field or unparsable JSON leaves the
								// text empty, but the dialog is still dismissed below.
								if (jsonObject.getString("status").equals("1")) {
									JSONObject item = jsonObject.getJSONArray(
											"data").getJSONObject(0);
									mTextView.setText(item.getString("content"));
								}
							} catch (Exception e) {
							}

						}

						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						mProgressDialog.dismiss();
					}
				}) {

			@Override
			public byte[] getBody() {
				String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>home</type><uid>"
						+ Common.mInfoId
						+ "</uid><phone>"
						+ Common.myPhone + "</phone></data>";

				byte[] b;
				try {
					// If the UTF-8 charset name were rejected, the platform default charset is
					// used instead.
					b = requestParam.getBytes("utf-8");
				} catch (Exception e) {
					b = requestParam.getBytes();
				}
				return b;
			}
		};
		requestQueue.add(request);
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
