/*
 * Reads and writes the app's local cache files. Text and PNG bitmaps are saved into a directory
 * created on demand, and text is read back as UTF-8. Files older than SAVE_DAYS are removed by
 * modification time. Read and write errors are printed and swallowed, so a failed read returns
 * null and a failed write just returns.
 */
package com.evmelin.szdh1004.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	private String TAG = FileUtils.class.getSimpleName();

	// 本地缓存文件保存的天数
	private static final int SAVE_DAYS = 7;

	/**
	 * 读文本文件
	 * @return 文件内容, 文件不存在时返回null
	 */
	public String readTxt(String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			return readString(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读出输入流的全部内容(UTF-8), 读完关闭
	 */
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len = -1;
		// Copies the stream in 1024-byte chunks until read returns -1, then decodes the whole
		// buffer at once, so multi-byte UTF-8 characters split across chunks still decode
		// correctly.
		while ((len = is.read(b)) != -1) {
			bos.write(b, 0, len);
		}
		is.close();
		return bos.toString("utf-8");
	}

	/**
	 * 保存文本文件, 目录不存在时先创建
	 */
	public void saveTxtFile(String dirPath, String fileName, String txt) {
		try {
			FileOutputStream fos = openFile(dirPath, fileName);
			fos.write(txt.getBytes("utf-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存下载的图片
	 */
	public void saveBitmap(String dirPath, String fileName, Bitmap bitmap) {
		try {
			FileOutputStream fos = openFile(dirPath, fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private FileOutputStream openFile(String dirPath, String fileName) throws Exception {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new FileOutputStream(new File(dir, fileName));
	}

	/**
	 * 删除目录下SAVE_DAYS天前的文件
	 */
	public void deleteFileByDate(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return;
		}
		// The 1000L literal makes the product a long. For example, 7 * 24 * 3600 = 604800, times
		// 1000 gives 604,800,000 ms subtracted from now.
		long time = System.currentTimeMillis() - SAVE_DAYS * 24 * 3600 * 1000L;
		for (int i = 0; i < files.length; i++) {
			// Only plain files are removed; subdirectories stay even when they are old.
			if (files[i].isFile() && files[i].lastModified() < time) {
				Log.i(TAG, "删除 " + files[i].getName(), true);
				files[i].delete();
			}
		}
	}
}
