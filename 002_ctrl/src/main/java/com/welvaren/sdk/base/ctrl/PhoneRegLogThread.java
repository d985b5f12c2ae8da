package com.welvaren.sdk.base.ctrl;

import android.content.Context;

import com.welvaren.net.WelvarenException;
import com.welvaren.sdk.ErrorReporter;
import com.welvaren.sdk.HttpUtil;
import com.welvaren.sdk.RequestParams;

/**
 * Posts the registration log off the UI thread; a failed post is only reported.
 */
class PhoneRegLogThread extends Thread {
	PhoneRegLogThread(Context context, String url, RequestParams params) {
		this.context = context;
		this.url = url;
		this.params = params;
	}
	@Override
	public void run() {
		try {
			HttpUtil.openUrl(context, url, "POST", params, null);
		} catch (WelvarenException e) {
			ErrorReporter.report(e);
		}
	}
	final Context context;
	final String url;
	final RequestParams params;
}
