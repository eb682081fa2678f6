/*
 * Sets up shared process-wide state when the app starts. It stores itself in a static field,
 * records the screen size and a storage root path in static fields of Common, inflates the
 * dial-and-call floating view, and schedules a contacts query 80 ms later. The query result comes
 * back through the inner AsyncQueryHandler subclass, which rebuilds mContactInfoList from phone
 * rows. A Volley request queue is created on first use and reused after that.
 */
package com.evmelin.wclm1010;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evmelin.wclm1010.mode.ContactInfo;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Utils;

import java.util.ArrayList;

/**
 * 程序入口类
 */
public class MyApplication extends Application {
	
	/**
	 * Assigned in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	public static MyApplication mInstance;

	private AsyncQueryHandler mAsyncQueryHandler;
	/**
	 * Empty until the delayed query completes; after that it holds contacts in the query's sort
	 * order.
	 */
	public  ArrayList<ContactInfo> mContactInfoList;

    private Handler mHandler;

	private RequestQueue mRequestQueue; //全局共用的网络请求队列

	public View mCallPhoneWidget; //"拨号和通话"悬浮窗口
	
	public static final String DIAL_CALL_BAR_TAG = "DialCallBar";
	
	public static final String IN_COMING_CALLING_ACTION = "com.common.in.coming.calling.action"; //来电接通监听
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, so anything created later in this method can already reach the instance
		// through getInstance.
		mInstance = this;

        //start Handler
        mHandler = new Handler();

		mContactInfoList = new ArrayList<ContactInfo>();
		// Must exist before startQueryContactInfos runs, because the posted Runnable calls
		// startQuery on it.
		mAsyncQueryHandler = new MyAsyncQueryHanlder(getContentResolver());
		startQueryContactInfos(80); //延时加载
		
		//获取屏幕宽高
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        
        // Pixel sizes of the current orientation at startup, shared through Common.
        Common.mHeightPixels = dm.heightPixels;
        Common.mWidthPixels = dm.widthPixels;
        
        //初始化悬浮窗口控件参数
		mCallPhoneWidget = LayoutInflater.from(this).inflate(R.layout.widget_callphone, null);
		
		//初始化System ROOT DIR
		String sDcardStatus = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sDcardStatus)){
		  // If external storage is mounted, the root is a subdirectory there; otherwise the app's
		  // internal files directory is used.
		  Common.mRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/szdh";
		  Log.i("MyApplication", "mRootDirPath ============================ " + Common.mRootDirPath, true);
		}else{
			Common.mRootDirPath = getFilesDir().getAbsolutePath(); //没有SD卡时用程序自己的目录
			Log.i("MyApplication", "mRootDirPath －－－－－－０００００００－－－－－－－－－－－－－－－－== " + Common.mRootDirPath, true);
		}
		
	}
	
	public static MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * 全局共用的网络请求队列（只创建一次）
	 */
	public RequestQueue getRequestQueue() {
		// Built on the first call; every later call returns the same queue.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}

    /**
     * 延时加载所有联系人信息
     * @param delay
     */
    private void startQueryContactInfos(int delay) {
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Projection for the Phone table; only DISPLAY_NAME and NUMBER are read back in
                // onQueryComplete.
                String[] queryFiles = new String[] {
                        BaseColumns._ID,
                        Phone.DISPLAY_NAME,
                        Phone.NUMBER,
                        Phone.SORT_KEY_PRIMARY,
                        Phone.PHOTO_ID,
                        Phone.CONTACT_ID};
                String where = null;
                // A null selection returns every phone row, sorted by the localized sort key
                // ascending. Token 0 and the null cookie are passed back unused.
                mAsyncQueryHandler.startQuery(0, null,	Phone.CONTENT_URI,
                        queryFiles, where, null, Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
            }

        }, delay);
    }
	
	/**
	 * @ClassName: MyAsyncQueryHanlder 
	 * @Description: 获取联系人异步查询线程类
	 *
	 */
	private class MyAsyncQueryHanlder extends AsyncQueryHandler {

		private MyAsyncQueryHanlder(ContentResolver cr) {
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
		
			// A null or empty result leaves the previous list untouched.
			if(cursor != null && cursor.getCount() > 0){				
				//加载联系人信息
				mContactInfoList.clear();
		
				for(int j = 0; j < cursor.getCount(); j++){
					cursor.moveToPosition(j);
					String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					if(name == null){
						name = "";
					}
					String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					// The check uses the raw number's length, so "5551234" (7 characters) is
					// skipped, while "13800138000" (11) is normalised and kept.
					if(phone != null && phone.length() >= 11){
					    phone = Utils.analysePhoneNumber(phone);
						ContactInfo info = new ContactInfo();
						info.setName(name);
						info.setPhone1(phone);
						info.setPinYin(Utils.getPinYin(name));
						
						//添加到集合
						mContactInfoList.add(info);
					}
				}
                //关闭游标
				cursor.close();
                //写日志
				Log.i("MyApplication", "mContactInfoList size = " + mContactInfoList.size(), true);
			} else if(cursor != null){
				// An empty cursor is still closed so it is released.
				cursor.close();
			}
			
		}
		
	}

}
