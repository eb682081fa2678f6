package com.evmelin.szdh1004.request;

import android.content.Context;
import android.os.AsyncTask;

import com.evmelin.szdh1004.tools.FileUtils;
import com.evmelin.szdh1004.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs request() off the main thread. The response body, or null, is delivered to the observer on
 * the main thread.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {

	private static String TAG = RequestTask.class.getSimpleName();

	private RequestTaskInterface mTaskObserver = null;
	private String mUrl = "";
	private String mBody = "";
	private String mMethod = "POST";
	private Context mContext;

	public RequestTask(RequestTaskInterface pRequestTaskInterface, String pUrl,
			String pBody, String pMethod, Context pContext) {
		mTaskObserver = pRequestTaskInterface;
		mUrl = pUrl;
		mBody = pBody;
		mMethod = pMethod;
		mContext = pContext;
	}

	@Override
	protected String doInBackground(String... params) {
		return request(mUrl, mBody, mMethod);
	}

	protected void onPostExecute(String result) {
		mTaskObserver.postExecute(result);
	}

	/**
	 * 发送请求(在当前线程)
	 * @param pBody : POST的内容(UTF-8), GET时不用
	 * @return 服务器返回的内容, 失败时返回null
	 */
	public static String request(String pUrl, String pBody, String pMethod) {
		HttpURLConnection conn = null;
		try {
			// 1: open url connection, set time out
			URL url = new URL(pUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * 30);
			conn.setReadTimeout(1000 * 30);
			conn.setRequestMethod(pMethod);

			// 2: write the body
			if ("POST".equals(pMethod) && pBody != null) {
				byte[] body = pBody.getBytes("utf-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				// The length is the byte count of the UTF-8 encoding, not the character count. For
				// example, "中" is 3 bytes.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}

			// 3: read the answer
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String result = FileUtils.readString(conn.getInputStream());
				Log.i(TAG, pUrl + " result = " + result, true);
				return result;
			}
			// Any non-200 code is logged and yields null.
			Log.i(TAG, pUrl + " code = " + conn.getResponseCode(), true);
		} catch (Exception e) {
			Log.i(TAG, pUrl + " error = " + e, true);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * 取出文字查询结果 {"status":1,"data":[{"content":".."}]} 中的content
	 * @return content, 没有时返回null
	 */
	public static String getContent(String result) {
		if (result == null || result.length() == 0) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray data = jsonObject.optJSONArray("data");
			// getString turns a numeric status into text, so both 1 and "1" pass. A missing status
			// throws and yields null. Only the first data element is read.
			if (jsonObject.getString("status").equals("1") && data != null
					&& data.length() > 0) {
				return data.getJSONObject(0).getString("content");
			}
		} catch (Exception e) {
			Log.i(TAG, "result = " + result + " error = " + e, true);
		}
		return null;
	}
}
