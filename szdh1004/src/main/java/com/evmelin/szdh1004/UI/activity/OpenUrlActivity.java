/*
 * Displays a web page from the "url" extra, with the "title" extra in the title bar, and keeps
 * every followed link inside the same WebView. The back key walks the page history first and
 * closes the screen only when no earlier page is left.
 */
package com.evmelin.szdh1004.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.tools.Log;

/**
 * 打开广告、产品的链接
 * */
public class OpenUrlActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_url);

		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		Log.i("OpenUrlActivity", "title = " + title + " url = " + url, true);

		((TextView) findViewById(R.id.tv_title)).setText(title == null ? ""
				: title);
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.wv_content);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Loading the clicked URL here and returning true keeps navigation in this WebView rather
		// than handing it to an external browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// A null or empty url leaves the view blank.
		if (url != null && url.length() > 0) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 网页可以后退时先后退
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		finish(); // 只有标题栏的返回按钮
	}
}
