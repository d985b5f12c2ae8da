package com.dalralor.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The resource package type (MainActivity's index into the resource answer's keys) kept across
 * starts; -1 until it is first set.
 */
public class PkgPreferences {
	private static final String PKG_TYPE_KEY = "PKG_TYPE";
	private static final String PKG_TYPE_UPDATE_KEY = "PKG_TYPE_UPDATE";

	private static PkgPreferences sInstance;

	private SharedPreferences mPrefs;

	public static synchronized PkgPreferences getInstance() {
		if (sInstance == null) {
			sInstance = new PkgPreferences();
		}
		return sInstance;
	}

	public void init(Context context) {
		mPrefs = context.getSharedPreferences("pkg_preferences", Context.MODE_PRIVATE);
	}

	public int getPkgType() {
		return mPrefs.getInt(PKG_TYPE_KEY, -1);
	}

	public void setPkgType(int type) {
		mPrefs.edit().putInt(PKG_TYPE_KEY, type).commit();
	}

	public void setPkgTypeUpdate(int type) {
		mPrefs.edit().putInt(PKG_TYPE_UPDATE_KEY, type).commit();
	}
}
