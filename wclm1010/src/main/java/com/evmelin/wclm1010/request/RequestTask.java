/*
 * AsyncTask that runs one HTTP request off the main thread through HttpEngine and passes the
 * response text to the observer on the main thread. The method is POST when it matches
 * HttpEngine.POST ignoring case; any other value is sent as GET. Any exception turns the result
 * into null, so observers must treat null as a failed request.
 */
package com.evmelin.wclm1010.request;

import android.content.Context;
import android.os.AsyncTask;

import com.evmelin.wclm1010.tools.Log;

/**
 * 功能描述：后台发送HTTP请求，结果回调给RequestTaskInterface
 */
public class RequestTask extends AsyncTask<String, Integer, String> {
	private String TAG = "RequestTask";

	private RequestTaskInterface mTaskObserver;
	private String mUrl;
	private String mBody;
	private String mMethod;
	private Context mContext;

	public RequestTask(RequestTaskInterface pRequestTaskInterface, String pUrl, String pBody, String pMethod, Context pContext) {
		mTaskObserver = pRequestTaskInterface;
		mUrl = pUrl;
		// A null body becomes "" and a null method becomes GET, so HttpEngine is never built with
		// null for either.
		mBody = pBody == null ? "" : pBody;
		mMethod = pMethod == null ? HttpEngine.GET : pMethod;
		mContext = pContext;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpEngine engine = new HttpEngine(mMethod, mUrl, mBody);
			String result;
			if (HttpEngine.POST.equalsIgnoreCase(mMethod)) {
				result = engine.requestPost();
			} else {
				result = engine.requestGet();
			}
			Log.i(TAG, mUrl + " -> " + result, true);
			return result;
		} catch (Exception e) {
			// 地址错误或连接失败
			Log.i(TAG, mUrl + " error: " + e, true);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// With no observer the result is simply dropped.
		if (mTaskObserver != null) {
			mTaskObserver.postExecute(result);
		}
	}
}
