/*
 * Registers a new account by phone number and password, then enters the main screen. onClick
 * validates the three inputs, and request_register POSTs them URL-encoded through the shared
 * Volley queue. When the XML reply's Ret is "0", the phone and password are saved to Preferences.
 * The activity then starts MainActivity and finishes both itself and any open LoginActivity.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.szdh1004.MyApplication;
import com.evmelin.szdh1004.MainActivity;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;
import com.evmelin.szdh1004.tools.ParseXML;
import com.evmelin.szdh1004.tools.Preferences;

import java.net.URLEncoder;

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * metAccount is compared with the password field in onClick, so it acts as the
	 * password-confirmation input.
	 */
	private EditText metPhone, metPassword, metAccount;
	private Button mbtnRegister;
	/**
	 * Set in onClick before request_register runs; the success callback reads them again to save
	 * the credentials.
	 */
	private String mPassword, mPhone;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	private void initView() {
		metPhone = (EditText) findViewById(R.id.et_register_phone);
		metPassword = (EditText) findViewById(R.id.et_register_pwd);
		metAccount = (EditText) findViewById(R.id.et_register_account);
		mbtnRegister = (Button) findViewById(R.id.bt_register);
		mbtnRegister.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
	}

	private void request_register() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		String url = "";
		// Each value is UTF-8 URL-encoded so characters such as & or spaces cannot split the
		// query. If encoding throws, the exception is swallowed and the request is sent with url
		// as initialised.
		try {
			url = Common.submitFreeRegisterPath() + "regnum=" + URLEncoder.encode(mPhone, "utf-8")
					+ "&regpwd=" + URLEncoder.encode(mPassword, "utf-8") + "&acct="
					+ URLEncoder.encode("数字电话", "utf-8") + "&airpwd=net";
		} catch (Exception e) {
		}
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("RegisterActivity", s, true);
						if (s != null && s.length() > 0) {
							// Only Ret "0" is treated as success; any other value shows a
							// registration-failure toast.
							if (ParseXML.parseResponseXML(s, "Ret").equals("0")) {
								// Saved under "my_phone" and "my_password", which other screens
								// can read back for automatic login.
								Preferences p = new Preferences(
										RegisterActivity.this);
								p.setPreferenceStringValue(
										"my_phone",
										mPhone);
								p.setPreferenceStringValue(
										"my_password",
										mPassword);
								Intent intent = new Intent(
										RegisterActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
								// LoginActivity exposes a static instance that may be null if it
								// is not open, hence the check before finishing it.
								if (LoginActivity.getInstance() != null) {
									LoginActivity.getInstance().finish();
								}
							} else {
								Toast.makeText(RegisterActivity.this, "注册失败",
										Toast.LENGTH_LONG).show();
							}
						}
						// Still reached after finish() on success, so the dialog is closed either
						// way.
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.i("RegisterActivity",
								"错误 = " + volleyError.getLocalizedMessage(), true);
						Toast.makeText(RegisterActivity.this, "请求失败",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
		requestQueue.add(request);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.bt_register:
			mPhone = metPhone.getText().toString().trim();
			mPassword = metPassword.getText().toString().trim();
			// Only the length is checked: any input of 11 or more characters passes.
			if (mPhone.length() < 11) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The password itself is never checked for emptiness. Requiring the confirmation to be
			// non-empty and equal to it gives the same result, so an empty password fails here.
			if (metAccount.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!metAccount.getText().toString().trim().equals(mPassword)) {
				Toast.makeText(this, "两次密码不一样", Toast.LENGTH_SHORT).show();
				return;
			}
			request_register();
			break;
		}
	}
}
