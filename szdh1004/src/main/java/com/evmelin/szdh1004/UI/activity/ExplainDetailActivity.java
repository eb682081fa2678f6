/*
 * Shows one explanation text fetched from the server, with its kind set by the "title" extra.
 * onCreate sets the layout and wires the title bar. It then posts a query XML whose type comes
 * from getQueryType, and postExecute puts the returned content in the scrolling text view.
 * Subclasses change the layout, title and query type through the protected hooks, as
 * InviteActivity does.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.request.RequestTaskInterface;
import com.evmelin.szdh1004.tools.Common;

/**
 * 说明界面: 充值说明、资费说明、帮助中心 (由"title"决定), 文字从服务器获取
 * */
public class ExplainDetailActivity extends Activity implements
		View.OnClickListener, RequestTaskInterface {
	private ProgressDialog mProgressDialog;
	protected TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initView();
		request();
	}

	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	protected String getTitleText() {
		String title = getIntent().getStringExtra("title");
		return title != null ? title : "帮助中心";
	}

	// 查询文字的类型
	protected String getQueryType() {
		// Any title other than the recharge and tariff ones maps to "help", including the default;
		// for example, an intent titled 资费说明 queries "tariff_explain".
		String title = getTitleText();
		if (title.equals("充值说明")) {
			return "recharge_explain";
		} else if (title.equals("资费说明")) {
			return "tariff_explain";
		}
		return "help";
	}

	protected void initView() {
		((TextView) findViewById(R.id.tv_title)).setText(getTitleText());
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.tv_content);
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	protected void request() {
		// The dialog can't be cancelled, so the screen stays blocked until postExecute dismisses
		// it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestTask task = new RequestTask(this, Common.submitQueryTextPath(),
				Common.getQueryXML(getQueryType()), "POST", this);
		task.execute();
	}

	@Override
	public void postExecute(String result) {
		String content = RequestTask.getContent(result);
		// A null content leaves the text view unchanged, but the dialog is still dismissed.
		if (content != null) {
			mTextView.setText(content);
		}
		mProgressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_title_left) {
			finish();
		}
	}
}
