/*
 * Shows the signed-in phone number and asks the server for the account balance and its expiry,
 * which go into two text views. onCreate binds the views and sends one POST through the shared
 * Volley queue. A progress dialog stays up until the success or error listener dismisses it. The
 * phone and password come from the static Common fields, and the password is sent as the digest
 * returned by Utils.getMD5.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Utils;

public class MyAccountActivity extends Activity implements View.OnClickListener {
	private TextView mtvPhone;
	private TextView mtvBalance;
	private TextView mtvValidday;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		
		initView();
		request_balance();
	}
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("我的余额");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		
		mtvPhone = (TextView) findViewById(R.id.tv_phone);
		mtvPhone.setText(Common.myPhone);
		mtvBalance = (TextView) findViewById(R.id.tv_blance);
		mtvValidday = (TextView) findViewById(R.id.tv_validay);
	}
	private void request_balance() {
		// The dialog is indeterminate and not cancelable, because both trailing arguments are
		// false. It stays up until one of the listeners dismisses it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",false,false);
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		
		String url = Common.submitQueryBalancePath();
		// The parameters are appended straight onto the path from Common, and their values are not
		// URL-encoded here.
		url += "action=wap_getbalance"+"&acctname="+Common.myPhone+"&password="+Utils.getMD5(Common.myPassword);
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("MyAccountActivity", response, true);
				// A null or empty reply shows no message and only dismisses the dialog.
				if(response != null && response.length()>0) {
					if(response.contains("账户余额") && response.contains("有效期至")) {
						try {
							// The reply is split on "<br/>". The balance is taken from the label
							// "账户余额" in the first segment, and the expiry from the second segment.
							// For "…账户余额:12.50<br/>有效期至:V" the result is 12.50 and V.
							// split(":")[1] keeps only the text between the first and second
							// colon.
							String[] sStr = response.split("<br/>");
							String strBalance = sStr[0].substring(sStr[0].lastIndexOf("账户余额")).split(":")[1];
							String strValid = sStr[1].split(":")[1];
							mtvBalance.setText(strBalance);
							mtvValidday.setText(strValid);
						} catch (Exception e) {
							Toast.makeText(MyAccountActivity.this, "查询失败", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(MyAccountActivity.this, "查询失败", Toast.LENGTH_LONG).show();
					}
				} 
				
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MyAccountActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}
	/**
	 * Only the back arrow in the title bar is handled; it closes the screen.
	 */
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
