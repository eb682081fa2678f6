/*
 * Lets the user change their password. onClick checks the three inputs and, if they pass,
 * request_changpwd posts the old and new passwords as query parameters. A "Ret" value of "0" in
 * the XML reply stores the new password in preferences and in Common.myPassword, then closes the
 * screen. Any other result only shows a failure toast.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.ParseXML;
import com.evmelin.wclm1010.tools.Preferences;

public class ChangePasswordActivity extends Activity implements View.OnClickListener{
		/**
		 * The entered text is copied into the three string fields on click, because the response
		 * listener later needs mNewpwd.
		 */
		private EditText metOldpwd;
		private EditText metNewpwd;
		private EditText metSurepwd;
		private String mOldpwd;
		private String mNewpwd;
		private String mSurepwd;
		
		private ProgressDialog mProgressDialog;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_passwordset);
			initView();			
		}
		
		private void initView(){
			((TextView)findViewById(R.id.tv_title)).setText("修改密码");
			((ImageView)findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
			findViewById(R.id.iv_title_left).setOnClickListener(this);
			
			// Each input is an included layout whose inner EditText has the id et_clear. Searching
			// inside each container keeps the three fields apart.
			metOldpwd=(EditText) findViewById(R.id.et_opwd).findViewById(R.id.et_clear);
			metNewpwd=(EditText) findViewById(R.id.et_npwd).findViewById(R.id.et_clear);
			metSurepwd=(EditText) findViewById(R.id.et_spwd).findViewById(R.id.et_clear);
			findViewById(R.id.bt_set).setOnClickListener(this);
		}
		
		private void request_changpwd(){
			// Non-cancelable, so it stays up until one of the listeners dismisses it.
			mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);
			RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
			// Both passwords are URI-encoded so that characters like & or = do not split the
			// query. The phone number is inserted as it is.
			String url = Common.submitChangePasswordPath() + "regnum="+Common.myPhone+"&oldpwd="+Uri.encode(mOldpwd)+"&newpwd="+Uri.encode(mNewpwd);
			StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String s) {
					Log.i("ChangePasswordActivity", s, true);
					if (s != null && s.length() >0) {
						String result = ParseXML.parseResponseXML(s, "Ret");
						// Saving to both places keeps later screens working: CallingActivity
						// reloads "my_password" from preferences and signs its requests with it.
						if (result.equals("0")) {
							Preferences preferences = new Preferences(ChangePasswordActivity.this);
							preferences.setPreferenceStringValue("my_password", mNewpwd);
							Common.myPassword = mNewpwd;
							finish();
							Toast.makeText(ChangePasswordActivity.this, "修改成功", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ChangePasswordActivity.this, "修改失败", Toast.LENGTH_LONG).show();
						} 
					}
					// An empty reply shows no toast and leaves the screen open. The dialog still
					// closes.
					mProgressDialog.dismiss();
				}
				
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Toast.makeText(ChangePasswordActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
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
			case R.id.bt_set:
				mOldpwd = metOldpwd.getText().toString().trim();
				mNewpwd = metNewpwd.getText().toString().trim();
				mSurepwd = metSurepwd.getText().toString().trim();
				
				// Validation stops at the first failing check. There is no separate empty check
				// for the confirmation field, because it must equal the new password, which is
				// already known to be non-empty.
				if(mOldpwd.length()==0){
					Toast.makeText(this, "原密码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if(mNewpwd.length()==0){
					Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if(!mSurepwd.equals(mNewpwd)){
					Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
					break;
				}
				// Reached only when all three checks pass. Execution then falls into the default
				// case, which only breaks.
				request_changpwd();		
			default:
				break;
			}
		}	
}
