/*
 * Login screen. The login button takes the trimmed phone and password, and empty fields stop it
 * with a toast. Otherwise both values go, URL-encoded, to the login path. When the reply's Ret is
 * "0", both values are saved to Preferences and Common, MainActivity is started and this screen
 * closes; any other reply shows an error toast. A static reference to the live instance is kept
 * for getInstance.
 */
package com.evmelin.wclm1010.UI.activity;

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
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.MainActivity;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.ParseXML;
import com.evmelin.wclm1010.tools.Preferences;

import java.net.URLEncoder;

/**
 * 登录界面：手机号和密码由服务器验证，成功后保存并进入主界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points to this instance.
	 */
	private static LoginActivity mInstance;

	private EditText metPhone;
	private EditText metPassword;
	private Button mbtnLogin;
	/**
	 * Captured from the fields on the login click and read later by the response listener.
	 */
	private String mPhone;
	private String mPassword;

	private ProgressDialog mProgressDialog;

	public static LoginActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mInstance = this;
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing at destroy time is dismissed so it does not outlive the
		// activity's window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// If a newer LoginActivity already replaced the reference, it is left in place.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	private void initView() {
		metPhone = (EditText) findViewById(R.id.et_login_phone);
		metPassword = (EditText) findViewById(R.id.et_login_pwd);
		mbtnLogin = (Button) findViewById(R.id.bt_login);

		mbtnLogin.setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_title)).setText("登录");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
	}

	private void request_login() {
		// Not cancelable, so the user cannot submit again while a request is pending.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);

		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		String url = Common.submitLoginPath();
		try {
			// URLEncoder uses form encoding, e.g. "a b&c" becomes "a+b%26c". If encoding throws,
			// the raw values are appended.
			url += "regnum=" + URLEncoder.encode(mPhone, "utf-8") + "&regpwd=" + URLEncoder.encode(mPassword, "utf-8");
		} catch (Exception e) {
			url += "regnum=" + mPhone + "&regpwd=" + mPassword;
		}

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("LoginActivity", response, true);
				mProgressDialog.dismiss();
				// "0".equals also copes with a null result from the parser. Any other Ret code
				// counts as a wrong phone or password.
				if (response != null && response.length() > 0
						&& "0".equals(ParseXML.parseResponseXML(response, "Ret"))) {
					// These keys are the ones MainActivity.onCreate reads, so they must be saved
					// before it starts.
					Preferences p = new Preferences(LoginActivity.this);
					p.setPreferenceStringValue("my_phone", mPhone);
					p.setPreferenceStringValue("my_password", mPassword);
					Common.myPhone = mPhone;
					Common.myPassword = mPassword;
					// 跳转到主界面
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// Finishing keeps Back on the main screen from returning to login.
					finish();
				} else {
					Toast.makeText(LoginActivity.this, "登录失败,手机号或密码错误", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("LoginActivity", "错误 = " + error.getLocalizedMessage(), true);
				// Only transport failures reach here; a server rejection is handled in onResponse.
				Toast.makeText(LoginActivity.this, "请求失败,请检查网络", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.tv_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.bt_login:
			// Trimming means input made only of spaces counts as empty and is rejected before any
			// request.
			mPhone = metPhone.getText().toString().trim();
			mPassword = metPassword.getText().toString().trim();
			if (mPhone.length() == 0) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else if (mPassword.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				request_login();
			}
			break;
		default:
			break;
		}
	}
}
