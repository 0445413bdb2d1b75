/*
 * Thin wrapper over a private SharedPreferences file, PREF_DEFAULT unless another name is given;
 * each get call builds a new wrapper for the named file.
 */
package com.brivovik.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

	public static final String KEY_REGISTRATION_ID = "registration_id";
	public static final String KEY_APPVERSION = "appVersion";

	private static final String DEFAULT_FILE = "PREF_DEFAULT";

	private SharedPreferences mPref = null;

	private Preference(Context context, String file) {
		mPref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static Preference get(Context context) {
		return get(context, DEFAULT_FILE);
	}

	public static Preference get(Context context, String file) {
		return new Preference(context, file);
	}

	public String getPreference(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public int getPreference(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}

	public boolean getPreference(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}

	public void setPreference(String key, boolean value) {
		// commit writes synchronously before returning; its success flag is ignored.
		mPref.edit().putBoolean(key, value).commit();
	}
}
