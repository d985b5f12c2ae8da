/*
 * Shows a full-screen, non-cancelable splash dialog and closes it after a given delay. show2
 * creates the layout, then posts SplashShowThread, which calls showSplash to build and show the
 * dialog. It also posts SplashDismissThread on the layout to close it. The background and logo are
 * each loaded as .png first, with .jpg as a fallback.
 */
package com.welvaren.sdk.base.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvaren.sdk.base.ui.DialogFactory;
import com.welvaren.sdk.base.ui.ScreenAdapter;

public class SplashScreen {
	Context context = null;
	/**
	 * Holds the pending dismiss Runnable so that dismiss can cancel it.
	 */
	private Thread dismissThread = null;

	public SplashScreen(Context context) {
		this.context = context;
	}

	final void showSplash(Context context) {
		// ScreenAdapter is initialised first because the sizes below read its screenWidth and
		// screenHeight.
		ScreenAdapter.init(context);
		dialog = DialogFactory.createDialog(context);
		dialog.setCancelable(false);
		FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		layoutParameters.width = ScreenAdapter.screenWidth;
		layoutParameters.height = ScreenAdapter.screenHeight;
		layout.setLayoutParams(layoutParameters);
		int backgroundColor = 0xFF0F4675;
		layout.setBackgroundColor(backgroundColor);
		String splashImageFileName = "splash_image" + ".png";
		Drawable splashImageDrawable = ScreenAdapter.loadDrawable(splashImageFileName);
		if (splashImageDrawable == null) {
			splashImageFileName = "splash_image" + ".jpg";
			splashImageDrawable = ScreenAdapter.loadDrawable(splashImageFileName);
		}
		String splashLogoFileName = "splash_logo" + ".png";
		Drawable splashLogoDrawable = ScreenAdapter.loadDrawable(splashLogoFileName);
		if (splashLogoDrawable == null) {
			splashLogoFileName = "splash_logo" + ".jpg";
			splashLogoDrawable = ScreenAdapter.loadDrawable(splashLogoFileName);
		}
		// A missing background image is tolerated, but a missing logo triggers a toast. The toast
		// names only the .png path.
		if (splashLogoDrawable == null) {
			String tipMessage = "找不到启动页图片 assets/" + "splash_logo" + ".png";
			Toast.makeText(context, tipMessage,
					Toast.LENGTH_LONG).show();
		}
		ImageView logoIconView = new ImageView(context);
		layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		layoutParameters.width = ScreenAdapter.screenWidth;
		layoutParameters.height = ScreenAdapter.screenHeight;
		logoIconView.setLayoutParams(layoutParameters);
		// 横屏按高度的 1/4、竖屏按宽度的 1/10 作为 LOGO 边距
		int padding = (int) (ScreenAdapter.screenWidth > ScreenAdapter.screenHeight ?
				0.25 * ScreenAdapter.screenHeight : 0.1 * ScreenAdapter.screenWidth);
		logoIconView.setPadding(padding, padding, padding, padding);
		logoIconView.setImageDrawable(splashLogoDrawable);
		logoIconView.setBackgroundDrawable(splashImageDrawable);
		layout.addView(logoIconView);
		// Passing 0 turns off the window's open and close animation.
		dialog.getWindow().setWindowAnimations(0);
		dialog.setContentView(layout);
	}

	public void dismiss() {
		// Removing the pending Runnable keeps an early dismissal from running the dismiss path a
		// second time.
		layout.removeCallbacks(dismissThread);
		dialog.dismiss();
	}

	public void show2(int delay, DialogInterface.OnDismissListener listener) {
		// A new layout is built on each call, and the pending dismissal is posted on that layout.
		layout = new FrameLayout(context);
		// A detached view holds its posts until attached, and only this Runnable attaches layout.
		new Handler().postDelayed(new SplashShowThread(this), 5);
		dismissThread = new SplashDismissThread(this, listener);
		// delay is in milliseconds.
		layout.postDelayed(dismissThread, delay);
	}

	private FrameLayout layout = null;
	Dialog dialog = null;
}
