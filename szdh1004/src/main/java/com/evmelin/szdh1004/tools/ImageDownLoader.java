package com.evmelin.szdh1004.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownLoader {

	private String TAG = ImageDownLoader.class.getSimpleName();

	// 内存中的图片缓存, 用最大内存的1/8
	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/**
	 * At most two downloads run at once, shared across all instances.
	 */
	private static ExecutorService mImageThreadPool = Executors
			.newFixedThreadPool(2);

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private FileUtils mFileUtils = new FileUtils();

	public ImageDownLoader(Context context) {
		mContext = context;
	}

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * 取图片: 先从内存取, 再从本地文件取, 都没有时在后台下载
	 * @return 已有的图片; 没有时返回null, 下载成功后回调listener(主线程)
	 */
	public Bitmap downloadImage(final String dirPath, final String url,
			final onImageLoaderListener listener) {
		// Empty URLs return null without a callback.
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		final String fileName = getFileName(url);
		File file = new File(dirPath, fileName);
		// A file that fails to decode falls through and is downloaded again.
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				mMemoryCache.put(url, bitmap);
				return bitmap;
			}
		}

		mImageThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmapFromUrl(url);
				// A failed download gives no callback, so the caller keeps whatever it showed
				// after the null return.
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(url, bitmap);
				// The bitmap is cached and saved on the worker thread. Only the listener call is
				// posted to the main thread.
				mFileUtils.saveBitmap(dirPath, fileName, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onImageLoader(bitmap, url);
						}
					}
				});
			}
		});
		return null;
	}

	// 本地文件名: url最后一段, 前面加上url的MD5以免重名
	private String getFileName(String url) {
		// The MD5 prefix keeps files apart when URLs share a last segment, e.g. ".../a/1.png" and
		// ".../b/1.png".
		return Utils.getMD5(url) + "_" + url.substring(url.lastIndexOf("/") + 1);
	}

	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "下载失败 " + url + " : " + e, true);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
}
