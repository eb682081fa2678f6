/*
 * Wraps one app-private SharedPreferences file for reading and writing string and boolean settings
 * by key; reads fall back to an empty string or false when a key is missing.
 */
package com.evmelin.wclm1010.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能描述：保存用户设置（SharedPreferences）
 */
public class Preferences {

	private static final String PREFERENCE_NAME = "wclm1010_preferences";

	private SharedPreferences mSharedPreferences;

	public Preferences(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** 取字符串，没有时返回 "" */
	public String getPreferenceStringValue(String key) {
		return mSharedPreferences.getString(key, "");
	}

	/** 取布尔值，没有时返回 false */
	public boolean getPreferenceBooleanValue(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit writes synchronously and blocks the calling thread, so the value is stored before
		// the caller moves on.
		mSharedPreferences.edit().putString(key, value).commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		mSharedPreferences.edit().putBoolean(key, value).commit();
	}
}
