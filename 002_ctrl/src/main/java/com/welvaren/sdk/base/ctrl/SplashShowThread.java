/*
 * Posted by SplashScreen.show2 through a Handler, so it builds and shows the splash on the thread
 * that called show2.
 */
package com.welvaren.sdk.base.ctrl;

class SplashShowThread extends Thread {
	SplashShowThread(SplashScreen splash) {
		this.splash = splash;
	}
	@Override
	public void run() {
		splash.showSplash(splash.context);
		splash.dialog.show();
	}
	final SplashScreen splash;
}
