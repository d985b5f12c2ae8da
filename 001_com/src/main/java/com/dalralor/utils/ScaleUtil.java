package com.dalralor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Keeps the screen size and density of the activity it was given. */
public class ScaleUtil {
	private static final ScaleUtil sInstance = new ScaleUtil();

	private int mScreenWidth;

	private int mScreenHeight;

	private float mScale;

	public static ScaleUtil getInstance() {
		return sInstance;
	}

	public void init(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mScale = dm.density;
	}
}
