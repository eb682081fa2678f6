/*
 * Shows a system notice fetched from the server, plus three rows that each open
 * ExplainDetailActivity with a different title. onCreate binds the views and sends a POST whose
 * body, built in the overridden getBody, is a small XML document carrying Common.mInfoId and
 * Common.myPhone. The reply is parsed as JSON. A non-cancelable progress dialog stays up until
 * either listener runs.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;

import org.json.JSONObject;

public class SystemActivity extends Activity implements View.OnClickListener {
	private TextView mTextView;
	
	private ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_explain);
		initView();
		request();
	}
	
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("系统通知");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		findViewById(R.id.rlyt_chongzi).setOnClickListener(this);
		findViewById(R.id.rlyt_zifei).setOnClickListener(this);
		findViewById(R.id.rlyt_help).setOnClickListener(this);
		
		mTextView = (TextView) findViewById(R.id.tv_content);

		// Lets long notice text scroll inside the TextView itself.
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	private void request() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);
		
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		String url = Common.submitQueryTextPath();
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("SystemActivity", response, true);
				if (response != null && response.length() > 0) {
					try {
						JSONObject dataObject = new JSONObject(response);
						// Text is shown only when status is "1", and it comes from the first
						// element of the data array. For example,
						// {"status":"1","data":[{"content":"X"}]} shows X.
						if (dataObject.getString("status").equals("1")) {
							JSONObject jsonObject = dataObject.getJSONArray("data").getJSONObject(0);
							mTextView.setText(jsonObject.getString("content"));
						}
					} catch (Exception e) {}
				}

				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request only closes the dialog and shows no message.
				mProgressDialog.dismiss();
			}
		}) {
			// Volley sends these bytes as the request body. The Content-Type header is not
			// overridden here, so Volley's default is used.
			@Override
			public byte[] getBody() {
				// The XML is built by string concatenation, and mInfoId and myPhone are inserted
				// without escaping.
				String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<data>" +
						"<type>systeminfo</type>" +
						"<uid>" + Common.mInfoId + "</uid>" +
						"<phone>" + Common.myPhone + "</phone>" +
						"</data>";
				byte[] b=null;
				// The body is encoded as UTF-8. If that throws, it falls back to the platform's
				// default charset.
				try {
					b = param.getBytes("utf-8");
				} catch (Exception e) {
					b = param.getBytes();
				}
				return b;
			}
		};
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each row opens the same detail screen with a different title extra. This screen is not
		// finished, so Back returns to it.
		case R.id.rlyt_chongzi:
		{
			Intent intent = new Intent(this, ExplainDetailActivity.class);
			intent.putExtra("title", "充值说明");
			startActivity(intent);
		}
			break;
		case R.id.rlyt_zifei:
		{
			Intent intent = new Intent(this, ExplainDetailActivity.class);
			intent.putExtra("title", "资费说明");
			startActivity(intent);
		}
			break;
		case R.id.rlyt_help:
		{
			Intent intent = new Intent(this, ExplainDetailActivity.class);
			intent.putExtra("title", "帮助中心");
			startActivity(intent);
		}
			break;
		case R.id.iv_title_left:
			finish();
			break;
		default:
			break;
		}
	}
}
