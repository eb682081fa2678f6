/*
 * Recharges the account using a prepaid card number and card password. The charge button reads and
 * trims both fields and stops with a toast if either is empty. Only then does it call
 * request_charge, which sends a POST through the shared Volley queue and judges the reply by its
 * Ret element, read with ParseXML. A non-cancelable progress dialog covers the screen from sending
 * until either listener runs.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import com.evmelin.wclm1010.tools.ParseXML;

public class PayCardActivity extends Activity implements View.OnClickListener {
	private EditText metCardpwd;
	private EditText metCardno;
	/**
	 * Trimmed inputs that onClick sets and request_charge reads when it builds the URL, so they
	 * must be assigned before the request is sent.
	 */
	private String mCardno;
	private String mCardpwd;
	  
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_card);
		initView();
	}
	private void initView() {
		// Both inputs share the inner id et_clear, so each one is looked up inside its own
		// container view to reach the right EditText.
		metCardpwd = (EditText) findViewById(R.id.et_cardpwd).findViewById(R.id.et_clear);
		metCardno = (EditText) findViewById(R.id.et_cardnum).findViewById(R.id.et_clear);
		findViewById(R.id.bt_charge).setOnClickListener(this);
		
		((TextView) findViewById(R.id.tv_title)).setText("充值");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
	}
	private void request_charge() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",false,false);
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		
		String url = Common.submitRechargPath();
		// The card type and amount are fixed at 3 and 5 in the query. The phone, card number and
		// password are appended without URL encoding.
		url += "regnum="+Common.myPhone+"&cardno="+mCardno+"&addpwd="+mCardpwd+"&cardtype=3&money=5";
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("LoginActivity", response, true);
				// A null or empty reply shows no toast; the dialog is still dismissed.
				if(response!=null && response.length()>0) {
					// A Ret of "0" means success. Any other Ret value is reported as a wrong card
					// number or card password.
					if(ParseXML.parseResponseXML(response, "Ret").equals("0")) {
						Toast.makeText(PayCardActivity.this, "充值成功", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(PayCardActivity.this, "充值失败,卡号或卡密不正确", Toast.LENGTH_LONG).show();
					}
				}
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network or server error shows its own toast and also has to dismiss the
				// dialog, because the success listener does not run.
				Toast.makeText(PayCardActivity.this, "请求失败,请检查网络", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_charge:
			// The card number is checked before the password is read, so an empty number stops the
			// flow before mCardpwd is updated.
			mCardno = metCardno.getText().toString().trim();
			if(mCardno.length() == 0) {
				Toast.makeText(this, "请输入卡号", Toast.LENGTH_SHORT).show();
				break;
			}
			mCardpwd = metCardpwd.getText().toString().trim();
			if(mCardpwd.length() == 0) {
				Toast.makeText(this, "请输入卡密", Toast.LENGTH_SHORT).show();
				break;
			}
			request_charge();
			break;
		case R.id.iv_title_left:
			finish();
			break;
		default:
			break;
		}
	}
}
