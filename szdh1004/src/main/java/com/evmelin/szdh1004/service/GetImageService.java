/*
 * Fetches the call-wait ad list in the background. onStartCommand posts a "call_wait_pic" query.
 * On a JSON reply with status 1, postExecute saves the data array as text in the image directory
 * and starts a download of each entry's "img" URL into that directory. The service stops itself
 * after handling the reply, whether or not it succeeded.
 */
package com.evmelin.szdh1004.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.evmelin.szdh1004.request.RequestTask;
import com.evmelin.szdh1004.request.RequestTaskInterface;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.FileUtils;
import com.evmelin.szdh1004.tools.ImageDownLoader;
import com.evmelin.szdh1004.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取拨打等待页面的广告信息, 保存到本地并下载图片
 * */
public class GetImageService extends Service implements RequestTaskInterface {
	private static final String TAG = "GetImageService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RequestTask task = new RequestTask(this, Common.submitQueryPicPath(),
				Common.getQueryXML("call_wait_pic"), "POST", this);
		task.execute();
		// With START_NOT_STICKY the system doesn't restart the service if it is killed, so a fetch
		// happens only when the service is explicitly started.
		return START_NOT_STICKY;
	}

	@Override
	public void postExecute(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("status") == 1) {
				JSONArray dataArr = jsonObject.getJSONArray("data");
				Log.i(TAG, "拨打页面广告信息 = " + dataArr.toString(), true);
				new FileUtils().saveTxtFile(Common.getDialImageDirPath(),
						Common.mCallWaitTxtFileName, dataArr.toString());

				ImageDownLoader imageDownLoader = new ImageDownLoader(this);
				for (int i = 0; i < dataArr.length(); i++) {
					String url = dataArr.getJSONObject(i).optString("img");
					imageDownLoader.downloadImage(Common.getDialImageDirPath(),
							url, new ImageDownLoader.onImageLoaderListener() {
								@Override
								public void onImageLoader(Bitmap bitmap, String url) {
									Log.i(TAG, "下载完成 " + url, true);
								}
							});
				}
			}
		} catch (Exception e) {
			// A null result, malformed JSON or a missing status or data field lands here and is
			// only logged, so nothing is saved.
			Log.i(TAG, "result = " + result + " error = " + e, true);
		}
		stopSelf();
	}
}
