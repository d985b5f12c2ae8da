package com.welvaren.sdk;

import android.util.Log;

/**
 * Reports errors the SDK catches to the log.
 */
public class ErrorReporter {
	public static void report(Exception e) {
		Log.e("WelvarenSDK", "error", e);
	}
}
