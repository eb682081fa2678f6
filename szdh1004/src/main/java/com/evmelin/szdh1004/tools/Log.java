/*
 * Forwards to android.util.Log.i only when isShow is true, and String.valueOf turns a null message
 * into "null".
 */
package com.evmelin.szdh1004.tools;

public class Log {

	public static void i(String tag, String msg, boolean isShow) {
		if (isShow) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}
}
