/*
 * Sets up state for the whole process when the app starts: screen size and a storage root
 * directory in Common, an inflated call widget, an in-memory contact list and a Volley request
 * queue made on first use. The contact list fills asynchronously. startQueryContactInfos posts a
 * delayed query, and onQueryComplete in MyAsyncQueryHanlder rebuilds mContactInfoList from the
 * returned cursor.
 */
package com.evmelin.szdh1004;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;
import com.evmelin.szdh1004.tools.Utils;

import java.util.ArrayList;

public class MyApplication extends Application {
	public static MyApplication mInstance = null;
	private AsyncQueryHandler mAsyncQueryHandler;
	private Handler mHandler;
	private RequestQueue mRequestQueue; // 全局共用的网络请求队列
	public View mCallPhoneWidget;
	public static final String IN_COMING_CALLING_ACTION = "com.common.in.coming.calling.action";
	public static final String DIAL_CALL_BAR_TAG = "DialCallBar";
	public ArrayList<ContactInfo> mContactInfoList;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static handle returned by getInstance; MainActivity.request_sign reaches the shared
		// request queue through it.
		mInstance = this;

		mHandler = new Handler();

		mContactInfoList = new ArrayList<ContactInfo>();
		mAsyncQueryHandler = new MyAsyncQueryHanlder(getContentResolver());
		// The query is posted 80 ms later on mHandler. Both handlers are created here on the main
		// thread, so the query runs on a worker thread and its result comes back on the main
		// thread.
		startQueryContactInfos(80);

		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		Common.mHeightPixels = dm.heightPixels;
		Common.mWidthPixels = dm.widthPixels;
		
		mCallPhoneWidget = LayoutInflater.from(this).inflate(R.layout.widget_callphone, null);

		// When external storage is mounted, files go in its szdh folder; otherwise the app's
		// private files directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Common.mRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/szdh";
			Log.i("MyApplication", "mRootDirPath ============================ " + Common.mRootDirPath, true);
		} else {
			Common.mRootDirPath = this.getFilesDir().getAbsolutePath(); // 没有SD卡时用程序自己的目录
			Log.i("MyApplication", "mRootDirPath \uff0d\uff0d\uff0d\uff0d\uff0d\uff0d0000000\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d== " + Common.mRootDirPath, true);
		}
	}
	
	/**
	 * Requests each phone row's id, name, number, sort key, photo id and contact id, sorted by the
	 * primary sort key in locale-aware ascending order. Token 0 and a null cookie pass through to
	 * onQueryComplete unchanged.
	 */
	private void startQueryContactInfos(int time) {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// 电话号码  
				String NUM = ContactsContract.CommonDataKinds.Phone.NUMBER;
				// 联系人名称   
				String NAME  = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
				// 头像ID  
				String PHONO_ID = ContactsContract.CommonDataKinds.Phone.PHOTO_ID;
				// 联系人的ID  
				String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
				// 用来排序  
				String SORT_KEY = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
				
				String[] PHONES_PROJECTION = {BaseColumns._ID, NAME, NUM, SORT_KEY, PHONO_ID, CONTACT_ID};
				// 获取Uri  
				Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				
				mAsyncQueryHandler.startQuery(0, null, phoneUri, PHONES_PROJECTION, null, null, SORT_KEY + " COLLATE LOCALIZED asc");
			}}, time);
	}

	public static MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * 全局共用的网络请求队列, 第一次用时创建
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}
	
	private class MyAsyncQueryHanlder  extends AsyncQueryHandler {

		private MyAsyncQueryHanlder(ContentResolver cr) {
			super(cr);
		}

		/**
		 * Rebuilds the list only when the cursor has rows; an empty cursor keeps the previous
		 * list. Null names become empty strings, and numbers shorter than 11 characters are
		 * skipped, so a five-digit entry like 12345 never enters the list.
		 */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		 
		super.onQueryComplete(token, cookie, cursor);
		if (cursor != null && cursor.getCount() > 0) {
			mContactInfoList.clear();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// 得到联系人名称和手机号码  
				String name = cursor.getString(cursor.getColumnIndex(
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				if (name == null) name = "";
				// DATA1 is the platform column behind Phone.NUMBER, so this reads the number
				// requested in the projection.
				String phoneNumber = cursor.getString(cursor.getColumnIndex(
						ContactsContract.CommonDataKinds.Phone.DATA1));
				if (phoneNumber == null || phoneNumber.length() < 11) continue;
				phoneNumber = Utils.analysePhoneNumber(phoneNumber);
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setName(name);
				contactInfo.setPhone1(phoneNumber);
				contactInfo.setPinYin(Utils.getPinYin(name));
				mContactInfoList.add(contactInfo);
			}
			cursor.close();
			Log.i("MyApplication", "mContactInfoList size = " + mContactInfoList.size(), true);

		} else if (cursor != null) {
			cursor.close();
		}
	}

}
}
