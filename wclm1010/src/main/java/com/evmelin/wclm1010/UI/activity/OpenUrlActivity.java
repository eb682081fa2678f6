/*
 * Shows a web page in an in-app WebView, taking the title and url from the launching intent's
 * extras. JavaScript is enabled, and every link the page follows is loaded in the same WebView. A
 * missing or empty url only shows a toast, and the page stays blank. onDestroy stops and destroys
 * the WebView before the activity goes away.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Log;

/**
 * 打开广告/产品链接：extra "title" 为标题，"url" 为网页地址
 */
public class OpenUrlActivity extends Activity implements View.OnClickListener {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_url);

		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		Log.i("OpenUrlActivity", "title = " + title + " url = " + url, true);

		((TextView) findViewById(R.id.tv_title)).setText(title != null ? title : "");
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.wv_content);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 链接在本页面内打开
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// The activity stays open with an empty page when there is no url; it does not finish
		// itself.
		if (url != null && url.length() > 0) {
			mWebView.loadUrl(url);
		} else {
			Toast.makeText(this, "链接地址无效", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping and then destroying the WebView before super.onDestroy releases its page and
		// resources when the screen closes.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		super.onDestroy();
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
