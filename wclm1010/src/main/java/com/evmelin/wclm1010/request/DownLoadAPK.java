/*
 * Downloads a file from the constructor's URL and saves it as Common.mApkName. It runs in the
 * background: the external storage root is used when storage is mounted, otherwise the app's
 * private "aaa" directory. While reading it reports percent progress to UpdateProcessInterface on
 * the UI thread. When finished it hands the saved path, or null on failure, to
 * RequestTaskInterface.
 */
package com.evmelin.wclm1010.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evmelin.wclm1010.tools.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能描述：下载APK文件
 */
public class DownLoadAPK extends AsyncTask<String, Integer, String> {
	private String TAG = "DownLoadAPK";

	/**
	 * The URL comes only from the constructor; the varargs passed to execute are ignored.
	 */
	private String mUrl;
	private Context mContext;
	private RequestTaskInterface mTaskObserver;
	private UpdateProcessInterface mProcessObserver;

	/**
	 * Both observers are called without null checks, so each must be non-null.
	 */
	public DownLoadAPK(RequestTaskInterface pRequestTaskInterface, String pUrl, UpdateProcessInterface pUpdateProcessInterface, Context pContext) {
		mUrl = pUrl;
		mTaskObserver = pRequestTaskInterface;
		mProcessObserver = pUpdateProcessInterface;
		mContext = pContext;
	}

	@Override
	protected String doInBackground(String... params) {
		String state = Environment.getExternalStorageState();
		String filePath = null;
		// Only the MEDIA_MOUNTED state counts as usable external storage; read-only or absent
		// storage goes to the private directory.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			filePath = updateForSD();
		} else {
			filePath = updateForChache();
		}
		return filePath;
	}

	/**
	 * 更新数据，完成下载功能 当有SD卡的情况下
	 */
	private String updateForSD() {
		int fileLength;
		String filePath = Environment.getExternalStorageDirectory() + "/" + Common.mApkName;
		URL url;
		InputStream inputStream;
		try {
			// A malformed URL returns null, which reaches postExecute as a failure.
			url = new URL(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			// 创建连接
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Only the connect phase has a 60-second limit; no read timeout is set.
			connection.setConnectTimeout(60000);
			connection.setRequestMethod("GET");
			// Any status other than 200 falls through to return null without creating the file.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 打开输入流
				fileLength = connection.getContentLength();
				inputStream = connection.getInputStream();
				File file = new File(filePath);
				// Opening the stream truncates any earlier file at the same path.
				FileOutputStream foutput = new FileOutputStream(file);
				// 读入流
				byte[] buffer = new byte[1024];
				int total = 0;
				while (true) {
					int len = inputStream.read(buffer);
					if (len == -1) {
						break;
					}
					foutput.write(buffer, 0, len);
					total += len;
					// 将下载进度传给UI主线程
					int progress_temp = (int) (((float) total / fileLength) * 100);
					// getContentLength is -1 when the length is unknown, so no progress is sent
					// then; otherwise e.g. 512000 of 2048000 bytes gives (int)(0.25*100) = 25,
					// sent after each chunk of up to 1024 bytes.
					if (fileLength > 0) {
						publishProgress(progress_temp);
					}
				}
				inputStream.close();
				foutput.close();
				return filePath;
			}
		} catch (Exception e) {
			// Any I/O error returns null; bytes already written stay in the file.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 更新数据，完成下载功能 当没有SD卡的情况下
	 */
	private String updateForChache() {
		// Same download flow as updateForSD; only the target differs, a private directory that
		// Context.getDir creates when missing.
		int fileLength;
		// 程序私有目录，其他程序不能改写；安装前只让APK文件可读
		String filePath = mContext.getDir("aaa", Context.MODE_PRIVATE).getPath() + "/" + Common.mApkName;
		URL url;
		InputStream inputStream;
		try {
			url = new URL(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			// 创建连接
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 打开输入流
				fileLength = connection.getContentLength();
				inputStream = connection.getInputStream();
				File file = new File(filePath);
				FileOutputStream foutput = new FileOutputStream(file);
				// 读入流
				byte[] buffer = new byte[1024];
				int total = 0;
				while (true) {
					int len = inputStream.read(buffer);
					if (len == -1) {
						break;
					}
					foutput.write(buffer, 0, len);
					total += len;
					// 将下载进度传给UI主线程
					int progress_temp = (int) (((float) total / fileLength) * 100);
					if (fileLength > 0) {
						publishProgress(progress_temp);
					}
				}
				inputStream.close();
				foutput.close();
				return filePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread with the saved path or null.
		mTaskObserver.postExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the percentage from 0 to 100.
		mProcessObserver.processUpate(values[0]);
	}
}
