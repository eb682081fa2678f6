/*
 * Loads bitmaps by URL in three layers: a process-wide LRU memory cache, files in a caller-given
 * directory named by the URL's MD5, and background download on a shared pool of three threads.
 * downloadImage returns a bitmap at once when either cache has it. Otherwise it returns null, and
 * after a download decodes it stores the image in both caches and calls the waiting listeners on
 * the main thread. mLoading gathers listeners per URL so requests for the same image share one
 * download. The static cache and pool are created by the first instance and shared by all.
 */
package com.evmelin.wclm1010.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能描述：图片下载器（内存缓存 + 本地文件缓存 + 后台下载）
 */
public class ImageDownLoader {

	private static final String TAG = "ImageDownLoader";

	/** 内存缓存，所有实例共用，占最大内存的1/8（最多32M） */
	private static LruCache<String, Bitmap> mMemoryCache;

	/** 下载线程池 */
	private static ExecutorService mThreadPool;

	/** 正在下载的图片及等待其结果的监听 */
	private static final HashMap<String, List<onImageLoaderListener>> mLoading = new HashMap<String, List<onImageLoaderListener>>();

	private Context mContext;
	private Handler mHandler;
	private FileUtils mFileUtils;

	public ImageDownLoader(Context context) {
		mContext = context;
		// Bound to the main looper so listener callbacks run on the UI thread, whatever thread
		// downloadImage was called from.
		mHandler = new Handler(Looper.getMainLooper());
		mFileUtils = new FileUtils();
		// The class lock keeps two instances built at the same time from each creating their own
		// cache or pool.
		synchronized (ImageDownLoader.class) {
			if (mMemoryCache == null) {
				// E.g. maxMemory 512 MB gives 64 MB, capped to 32 MB; 128 MB gives 16 MB. The cap
				// keeps the int cast below within range.
				long cacheSize = Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024);
				mMemoryCache = new LruCache<String, Bitmap>((int) cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Size in bytes to match the byte-based limit. E.g. a 100×100 ARGB_8888
						// bitmap has 400 bytes per row, so 40,000 bytes.
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
				};
			}
			if (mThreadPool == null) {
				mThreadPool = Executors.newFixedThreadPool(3);
			}
		}
	}

	/**
	 * 图片加载完成的监听
	 */
	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * 本地缓存文件名：url的MD5
	 */
	public static String getImageFileName(String url) {
		// The same URL always maps to the same 32-character hex name, so a later call finds the
		// file saved by an earlier download.
		return Utils.getMD5(url);
	}

	/**
	 * 获取图片：内存或本地已有时直接返回；否则返回null，后台下载完成后在主线程回调listener
	 */
	public Bitmap downloadImage(final String dirPath, final String url, onImageLoaderListener listener) {
		if (url == null || url.length() == 0) {
			return null;
		}
		// 内存缓存
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// 本地文件
		final String fileName = getImageFileName(url);
		if (dirPath != null) {
			File file = new File(dirPath, fileName);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// A bitmap decoded from disk is also put in memory, so the next request skips
					// the file read.
					mMemoryCache.put(url, bitmap);
					return bitmap;
				}
			}
		}
		// 同一张图片只下载一次，监听都记下来
		synchronized (mLoading) {
			List<onImageLoaderListener> listeners = mLoading.get(url);
			// A download for this URL is already running: the listener joins its list and no
			// second task is started.
			if (listeners != null) {
				if (listener != null) {
					listeners.add(listener);
				}
				return null;
			}
			// The list is created even when listener is null, so the URL is still marked as
			// loading.
			listeners = new ArrayList<onImageLoaderListener>();
			if (listener != null) {
				listeners.add(listener);
			}
			mLoading.put(url, listeners);
		}
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap result = null;
				byte[] data = getImageData(url);
				if (data != null) {
					result = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (result != null) {
						// Bytes are written to disk only when they decode, so a response that is
						// not an image is not cached. Saving is skipped when dirPath is null.
						if (dirPath != null) {
							mFileUtils.saveBytes(dirPath, fileName, data);
						}
						mMemoryCache.put(url, result);
					}
				}
				final List<onImageLoaderListener> listeners;
				synchronized (mLoading) {
					// Removed under the lock before dispatch. A request arriving after this point
					// finds the memory cache filled, or starts a fresh download if the previous
					// one failed.
					listeners = mLoading.remove(url);
				}
				final Bitmap loaded = result;
				// On failure the listeners get no callback at all. Their entry is already gone, so
				// a later call tries the download again.
				if (loaded == null || listeners == null || listeners.isEmpty()) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (onImageLoaderListener l : listeners) {
							l.onImageLoader(loaded, url);
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * 从网络下载图片数据，失败返回null
	 */
	private byte[] getImageData(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on each read, so a stalled server frees the pool
			// thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			// Any status other than 200, including redirects that are not followed, counts as a
			// failure and returns null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "download failed " + connection.getResponseCode() + " " + url, true);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.i(TAG, "download error " + url + " : " + e, true);
			return null;
		} finally {
			if (connection != null) {
				// Disconnects in finally, on both success and failure.
				connection.disconnect();
			}
		}
	}
}
