/*
 * Reads and writes whole files in a given directory for cached text and images, and deletes cache
 * files older than KEEP_DAYS. saveTxtFile and readTxt encode and decode UTF-8 on top of saveBytes
 * and readBytes. Failures come back as null or false instead of exceptions.
 */
package com.evmelin.wclm1010.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 功能描述：本地文件读写（广告数据和图片缓存）
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	// 缓存文件保留天数
	public static final int KEEP_DAYS = 7;

	/**
	 * 读取文本文件，文件不存在时返回null
	 */
	public String readTxt(String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		// A missing file, or a path that is a directory, returns null; an existing empty file
		// returns "".
		if (!file.isFile()) {
			return null;
		}
		byte[] data = readBytes(file);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/**
	 * 保存文本文件，目录不存在时创建
	 */
	public boolean saveTxtFile(String dirPath, String fileName, String text) {
		if (text == null) {
			// A null text is written as an empty file, not skipped.
			text = "";
		}
		try {
			return saveBytes(dirPath, fileName, text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存二进制文件（如下载的图片），目录不存在时创建
	 */
	public boolean saveBytes(String dirPath, String fileName, byte[] data) {
		File dir = new File(dirPath);
		// Creates every missing parent directory. Returns false only if the directory is absent
		// and cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.i(TAG, "mkdirs failed: " + dirPath, true);
			return false;
		}
		FileOutputStream out = null;
		try {
			// FileOutputStream without append truncates an existing file, so the new data fully
			// replaces the old content.
			out = new FileOutputStream(new File(dir, fileName));
			out.write(data);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 读取文件全部内容，失败返回null
	 */
	public byte[] readBytes(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads in 4 KB chunks until end of stream, so the whole file ends up in memory in one
			// array.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 删除目录下超过 KEEP_DAYS 天未修改的文件，较新的文件保留
	 */
	public void deleteFileByDate(String dirPath) {
		if (dirPath == null) {
			return;
		}
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// listFiles returns null when the path does not exist or is not a directory, so nothing is
		// deleted then.
		if (files == null) {
			return;
		}
		// The 24L makes the product a long. With 7 days it is 604,800,000, which fits in an int,
		// but 25 days (2,160,000,000) would pass the int limit.
		long deadline = System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000;
		for (File file : files) {
			// Only plain files are checked; subdirectories and their contents are left alone.
			if (file.isFile() && file.lastModified() < deadline) {
				boolean ok = file.delete();
				Log.i(TAG, "delete old file " + file.getName() + " : " + ok, true);
			}
		}
	}
}
