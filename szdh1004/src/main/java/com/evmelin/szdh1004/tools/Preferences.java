/*
 * Wraps the private "szdh1004" SharedPreferences file. Reads return "" or false for missing keys,
 * and each write commits before returning.
 */
package com.evmelin.szdh1004.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private SharedPreferences mSharedPreferences;

	public Preferences(Context context) {
		mSharedPreferences = context.getSharedPreferences("szdh1004",
				Context.MODE_PRIVATE);
	}

	public String getPreferenceStringValue(String key) {
		return mSharedPreferences.getString(key, "");
	}

	public boolean getPreferenceBooleanValue(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public void setPreferenceStringValue(String key, String value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key, value);
		// commit writes on the calling thread, so the value is persisted by the time the setter
		// returns.
		editor.commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
