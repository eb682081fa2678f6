/*
 * Fetches the call-wait ads once per start. onStartCommand posts an XML request through the app's
 * shared Volley queue. The response listener saves the returned data array as text in the image
 * directory, then hands each ad's img URL to ImageDownLoader. Both the success and the error
 * listener call stopSelf with the start id, so the service ends after the answer, whatever it was.
 * START_NOT_STICKY keeps the system from restarting it if it is killed first.
 */
package com.evmelin.wclm1010.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evmelin.wclm1010.MyApplication;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.ImageDownLoader;
import com.evmelin.wclm1010.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取呼叫等待界面的广告：保存广告信息到本地文件，并下载广告图片
 */
public class GetImageService extends Service {
	private static final String TAG = "GetImageService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		request_call_wait_pic(startId);
		return START_NOT_STICKY;
	}

	private void request_call_wait_pic(final int startId) {
		RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		String url = Common.submitQueryPicPath();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							// Only status 1 with a non-empty data array saves anything. A missing
							// key throws a JSON exception that the catch below swallows, and the
							// service still stops.
							if (jsonObject != null && jsonObject.getInt("status") == 1) {
								JSONArray dataArr = jsonObject.getJSONArray("data");
								Log.i(TAG, "呼叫等待广告 = " + dataArr.toString(), true);
								if (dataArr.length() > 0) {
									new FileUtils().saveTxtFile(Common.getDialImageDirPath(),
											Common.mCallWaitTxtFileName, dataArr.toString());
									downloadImages(dataArr);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// stopSelf(startId) stops the service only if no later start has arrived,
						// so with overlapping starts the last request decides when it ends.
						stopSelf(startId);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.i(TAG, "请求失败 = " + volleyError.getLocalizedMessage(), true);
				stopSelf(startId);
			}
		}) {
			@Override
			public byte[] getBody() {
				// Overriding getBody makes Volley send this XML instead of the null JSON body
				// given to the constructor. The uid and phone come from Common's static user
				// fields at send time.
				String strrequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>call_wait_pic</type><uid>"
						+ Common.mInfoId + "</uid><phone>" + Common.myPhone + "</phone></data>";
				byte[] body;
				try {
					body = strrequest.getBytes("utf-8");
				} catch (Exception e) {
					body = strrequest.getBytes();
				}
				return body;
			}
		};
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * 把每条广告的图片下载到图片目录（已缓存的不再下载）
	 */
	private void downloadImages(JSONArray dataArr) {
		ImageDownLoader downLoader = new ImageDownLoader(getApplicationContext());
		for (int i = 0; i < dataArr.length(); i++) {
			// Entries that are not JSON objects, or that lack an img string, are skipped.
			String img = dataArr.optJSONObject(i) == null ? "" : dataArr.optJSONObject(i).optString("img", "");
			if (img.length() == 0) {
				continue;
			}
			downLoader.downloadImage(Common.getDialImageDirPath(), img, new ImageDownLoader.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					Log.i(TAG, "图片已下载 = " + url, true);
				}
			});
		}
	}
}
