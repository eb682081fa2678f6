/*
 * Logs a user in with a phone number and password. onClick checks that both fields are filled, and
 * request_login sends them URL-encoded in the query string of a POST with an empty body.
 * postExecute reads the "Ret" element of the XML reply. On "0" it stores both values in
 * preferences under my_phone and my_password, starts MainActivity and closes this screen;
 * otherwise it shows a toast. The static mInstance lets other code reach the live screen between
 * onCreate and onDestroy.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.szdh1004.MainActivity;
import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.request.RequestTaskInterface;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.ParseXML;
import com.evmelin.szdh1004.tools.Preferences;

public class LoginActivity extends Activity implements View.OnClickListener,
		RequestTaskInterface {

	/**
	 * Holds the most recently created instance. onDestroy clears it only while it still points at
	 * this one, so a newer instance isn't wiped by an older one's teardown.
	 */
	private static LoginActivity mInstance = null;
	private EditText metPhone, metPassword;
	private Button mbtnLogin;
	private String mPassword, mPhone;
	private ProgressDialog mProgressDialog;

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
		if (mInstance == this) {
			mInstance = null;
		}
	}

	public static LoginActivity getInstance() {
		return mInstance;
	}

	private void initView() {
		metPhone = (EditText) findViewById(R.id.et_login_phone);
		metPassword = (EditText) findViewById(R.id.et_login_pwd);
		mbtnLogin = (Button) findViewById(R.id.bt_login);
		mbtnLogin.setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("登录");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
	}

	private void request_login() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		// Uri.encode escapes characters such as & or = so the inputs stay inside their parameters;
		// for example, phone 138 and password a&b give regnum=138&regpwd=a%26b.
		String url = Common.submitLoginPath() + "regnum=" + Uri.encode(mPhone)
				+ "&regpwd=" + Uri.encode(mPassword);
		RequestTask task = new RequestTask(this, url, "", "POST", this);
		task.execute();
	}

	@Override
	public void postExecute(String result) {
		mProgressDialog.dismiss();
		// A null result counts as a network failure. Any reply whose Ret isn't "0" counts as bad
		// credentials, including unparseable XML, for which parseResponseXML returns "".
		if (result == null) {
			Toast.makeText(this, "请求失败,请检查网络", Toast.LENGTH_SHORT).show();
		} else if (ParseXML.parseResponseXML(result, "Ret").equals("0")) {
			Preferences p = new Preferences(this);
			p.setPreferenceStringValue("my_phone", mPhone);
			p.setPreferenceStringValue("my_password", mPassword);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(this, "登录失败,手机号码或密码不正确", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.tv_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_login:
			mPhone = metPhone.getText().toString().trim();
			mPassword = metPassword.getText().toString().trim();
			if (mPhone.length() == 0) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (mPassword.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			request_login();
			break;
		}
	}
}
