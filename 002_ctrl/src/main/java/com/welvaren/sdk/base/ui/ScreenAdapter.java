package com.welvaren.sdk.base.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Screen size, density-independent sizes and the library's images from assets, for the dialogs
 * built in code. init must run before the other members.
 */
public class ScreenAdapter {
	public static int screenWidth;
	public static int screenHeight;
	private static float density = 1F;
	private static Resources resources;
	private static AssetManager assets;

	public static void init(Context context) {
		resources = context.getResources();
		assets = context.getAssets();
		DisplayMetrics dm = resources.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	/** Pixels for a size in dp, rounded. */
	public static int dp(float value) {
		return Math.round(value * density);
	}

	/** Pixels for a size in dp, rounded down. */
	public static int dpInt(int value) {
		return (int) (value * density);
	}

	/** Pixels for a text size in dp. */
	public static float scaleSize(float size) {
		return size * density;
	}

	/** The image assets/name, or null when there is none. */
	public static Drawable loadDrawable(String name) {
		try {
			InputStream in = assets.open(name);
			BitmapDrawable drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
			in.close();
			return drawable;
		} catch (IOException e) {
			return null;
		}
	}

	/** The pressed image while pressed, the normal one otherwise. */
	public static Drawable loadStateDrawable(String normal, String pressed) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, loadDrawable(pressed));
		drawable.addState(new int[0], loadDrawable(normal));
		return drawable;
	}

	/** Params sizing the image to the height in dp, keeping its aspect ratio. */
	public static LinearLayout.LayoutParams iconParams(Drawable d, float height) {
		int h = dp(height);
		return new LinearLayout.LayoutParams(h * d.getIntrinsicWidth() / d.getIntrinsicHeight(), h);
	}

	/** Params sizing the image to the height in dp, keeping its aspect ratio. */
	public static FrameLayout.LayoutParams maskParams(Drawable d, int height) {
		int h = dp(height);
		return new FrameLayout.LayoutParams(h * d.getIntrinsicWidth() / d.getIntrinsicHeight(), h);
	}
}
