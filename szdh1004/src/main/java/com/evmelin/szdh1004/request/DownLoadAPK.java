package com.evmelin.szdh1004.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evmelin.szdh1004.tools.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file at mUrl. It hands the saved path to postExecute, or null on any failure or a
 * non-200 response.
 */
public class DownLoadAPK extends AsyncTask<String, Integer, String>{

	private String TAG = DownLoadAPK.class.getSimpleName();
	
	private RequestTaskInterface mTaskObserver = null;
	private String mUrl = "";
	private UpdateProcessInterface mProcessObserver = null;
	private Context mContext;
	
	public DownLoadAPK(RequestTaskInterface pRequestTaskInterface,String pUrl,UpdateProcessInterface pUpdateProcessInterface, Context pContext){
		mUrl = pUrl;
		mTaskObserver = pRequestTaskInterface;
		mProcessObserver = pUpdateProcessInterface;
		mContext = pContext;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		String state = Environment.getExternalStorageState();
		// External storage is used only when it is mounted. Otherwise the file goes to the app's
		// private "aaa" directory.
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			return updateForSD();
		}else {
			return updateForChache();
		}		
	}
	
	/**
	 * 下载到sd卡
	 */
	private String updateForSD() {
		
		// path: filename, where to save
		String path = Environment.getExternalStorageDirectory()+ "/" +Common.mApkName;
		try {
			//1: find url'address by requesting url
			URL url = new URL(mUrl);
			// 2: open url connection,set connection time out
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000*60);
			conn.setRequestMethod("GET");
			
			// 3: get the response code and check if it is right
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//4: get the total length of file
				int totalSize = conn.getContentLength();
				int downSize = 0;
				InputStream input = conn.getInputStream();
				File file = new File(path);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] b = new byte[1024];
				int len = -1;
				while((len = input.read(b))!=-1) {
					fos.write(b,0,len);
					
					downSize += len;
					// 更新进度条
					int progress = (int)((float)downSize/totalSize*100);
					if (totalSize > 0) {
						publishProgress(progress);
					}
				}
				input.close();
				fos.close();				
				// Only HTTP 200 returns a path. Other codes fall through to null.
				return path;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	private String updateForChache() {
		String path = "";
		FileOutputStream output = null;
		// path: filename, in the app's private directory (only the file is made readable for the installer)
		path = mContext.getDir("aaa", Context.MODE_PRIVATE).getPath() + "/" + Common.mApkName;

		try {
			//1: find url'address by requesting url
			URL url = new URL(mUrl);
			// 2: open url connection
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000*60);
			conn.setRequestMethod("GET");
			
			// 3: get the response code and check if it is right
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//4: get the total length of file
				int totalSize = conn.getContentLength();
				int downSize = 0;
				InputStream input = conn.getInputStream();
				File file = new File(path);
				output = new FileOutputStream(file);
				byte[] b = new byte[1024];
				int len = -1;
				while((len = input.read(b))!=-1) {
					output.write(b,0,len);
					
					downSize += len;
					int progress = (int)((float)downSize/totalSize*100);
					if (totalSize > 0) {
						publishProgress(progress);
					}
				}
				input.close();
				output.close();				
				return path;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;		
	}
	
	
	/**
	 * Runs on the main thread. A null result means the download failed.
	 */
	protected void onPostExecute(String result){
		mTaskObserver.postExecute(result);
	}
	
	/**
	 * Values run from 0 to 100.
	 */
	protected void onProgressUpdate(Integer... progress){
		mProcessObserver.processUpate(progress[0]);
	}

}
