/*
 * Dismisses a SplashScreen and then notifies the listener. It is posted to the splash layout
 * rather than started, and the listener gets a null dialog argument.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.DialogInterface;

class SplashDismissThread extends Thread {
	SplashDismissThread(SplashScreen splash,
			DialogInterface.OnDismissListener listener) {
		this.splash = splash;
		this.listener = listener;
	}
	@Override
	public void run() {
		splash.dismiss();
		listener.onDismiss(null);
	}
	final SplashScreen splash;
	final DialogInterface.OnDismissListener listener;
}
