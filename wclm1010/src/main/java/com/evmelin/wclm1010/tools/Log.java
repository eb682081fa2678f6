/*
 * Forwards info messages to Android's log only when show is true.
 */
package com.evmelin.wclm1010.tools;

/**
 * 功能描述：日志输出，show为true时才输出
 */
public class Log {

	public static void i(String tag, String msg, boolean show) {
		if (show) {
			android.util.Log.i(tag, msg == null ? "null" : msg);
		}
	}
}
