/*
 * Holds a single instance for the whole process. init reads the statistics URL from the manifest
 * meta-data through FileUtil, so it needs GameInfo's current activity, and it keeps the package
 * name. It must run before sendStatistics. Each event then becomes one GET request, with every
 * field in the query string, sent from a thread of its own.
 */
package com.dalralor.statistics;

import android.content.Context;
import android.os.Build;

import com.dalralor.utils.FileUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the launcher's statistics events (type 1: start, 2: unzip begins, 3: unzip ends, 4: game
 * screen) to the statistics URL of the setting statistics_url.
 */
public class DalralorMobileSdk {
	private static final DalralorMobileSdk sInstance = new DalralorMobileSdk();

	private String mUrl;

	private String mPackageName;

	public static DalralorMobileSdk getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		mUrl = FileUtil.getMetaData("statistics_url");
		mPackageName = context.getPackageName();
	}

	public void sendStatistics(int type, String serverId, String uid, String extra, String platformId) {
		try {
			// Each string is UTF-8 URL-encoded. For example, type 1 with server "203" starts the
			// query with "?type=1&server_id=203&uid=", and the device model and OS release are
			// added to every event.
			final String url = mUrl + "?type=" + type + "&server_id=" + encode(serverId) + "&uid="
					+ encode(uid) + "&extra=" + encode(extra) + "&platform_id=" + encode(platformId)
					+ "&package=" + encode(mPackageName) + "&model=" + encode(Build.MODEL) + "&os="
					+ encode(Build.VERSION.RELEASE);
			// A new thread is made for each event, so the caller never waits. The body of the
			// reply is ignored and a failed send is only logged, never retried.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(15000);
						// Asking for the response code is what sends the request and waits for the
						// status.
						conn.getResponseCode();
						conn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
