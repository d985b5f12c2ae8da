/*
 * Wraps android.util.Log so that each Logger tags its debug lines with its class's simple name.
 */
package com.dalralor.logger;

import android.util.Log;

public class Logger {
	private final String mTag;

	private Logger(String tag) {
		mTag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void debug(String msg) {
		Log.d(mTag, msg);
	}
}
