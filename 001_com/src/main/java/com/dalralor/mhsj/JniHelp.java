/*
 * Bridges Java and the native game library. The Java side calls the native methods here, and the
 * native side calls the two static post methods to hand messages to the Handlers registered here.
 * Each Handler must be set before the native side posts through it.
 */
package com.dalralor.mhsj;

import android.os.Handler;

public class JniHelp {
	private static Handler sGameHandler;

	private static Handler sNotifyHandler;

	public static void setGameHandler(Handler handler) {
		sGameHandler = handler;
	}

	public static void setNotifyHandler(Handler handler) {
		sNotifyHandler = handler;
	}

	public static native void nativeInitPackage(boolean incrementalUpdate);

	public static native void nativeSetExternalResourcePath(String path);

	public static native void nativeSetServerListURL(String url);

	public static native void nativeSendSMS(int count);

	public static native void nativeExitGame();

	// called by the native game: resource package messages for MainActivity
	public static void postNotifyMessage(int what, int arg1, int arg2) {
		// The message is delivered on the Handler's looper thread, not on the native caller's
		// thread. Its what and both int arguments are passed through unchanged.
		sNotifyHandler.obtainMessage(what, arg1, arg2).sendToTarget();
	}

	// called by the native game: requests for GameActivity
	public static void postGameMessage(int what, int arg1, String obj) {
		sGameHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}
}
