/*
 * Holds HTTP helpers built on HttpURLConnection, and each of them opens its connection through
 * open, with a 15 s connect timeout and a 30 s read timeout. asyncHttpGet runs httpGet on a new
 * thread and delivers the body on the main thread. httpDownload instead blocks its caller and
 * streams the body to a file through copy, reporting progress as it goes. getNetworkStatus sorts
 * the active network into three codes.
 */
package com.dalralor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
	public interface HttpGetResultListener {
		void onResult(String result);
	}

	public interface HttpDownloadProgressListener {
		void onProgressUpdate(long progress, long total);
	}

	/**
	 * Fetches the body on a worker thread and hands it (null on any failure) to the listener on
	 * the main thread.
	 */
	public static void asyncHttpGet(final String url, final HttpGetResultListener listener) {
		// The Handler is bound to the main looper when the method is called, so the listener
		// always runs on the main thread, whatever thread the caller is on.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				// This is null for any status other than 200 and for any I/O error.
				final String result = httpGet(url);
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onResult(result);
					}
				});
			}
		}).start();
	}

	private static String httpGet(String url) {
		try {
			HttpURLConnection conn = open(new URL(url));
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				copy(conn.getInputStream(), os, null, 0);
				// The body is decoded as UTF-8, whatever charset the server declares.
				return os.toString("UTF-8");
			} finally {
				// The finally block disconnects on every path, including the early return for a
				// status other than 200.
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Blocks until the file is written; total is -1 when the server gives no length. */
	public static boolean httpDownload(URL url, File toFile, HttpDownloadProgressListener listener) {
		try {
			HttpURLConnection conn = open(url);
			try {
				// When the status is not 200, no file is created and false is returned.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				// Opening the stream truncates any existing file. If the transfer fails midway, a
				// partial file remains and the method returns false.
				OutputStream os = new FileOutputStream(toFile);
				try {
					// getContentLength gives -1 when the length is unknown, and that -1 is passed
					// on as the total.
					copy(conn.getInputStream(), os, listener, conn.getContentLength());
				} finally {
					os.close();
				}
				return true;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 0: no network, 1: wifi, 2: another network. */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/**
	 * The input is closed here, but the output is left for the caller to close. After each chunk
	 * the listener gets the running total. For example, reads of 65536 and then 36864 bytes report
	 * 65536 and then 102400.
	 */
	private static void copy(InputStream is, OutputStream os, HttpDownloadProgressListener listener,
			long total) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long current = 0;
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = is.read(buffer)) > 0) {
			os.write(buffer, 0, n);
			current += n;
			if (listener != null) {
				listener.onProgressUpdate(current, total);
			}
		}
		is.close();
	}
}
