package com.welvaren.sdk;

import android.content.Context;

import com.welvaren.net.WelvarenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/**
	 * Blocking request: GET sends params in the query, other methods as a form body. Returns the
	 * reply body; a failed connection or a status other than 200 throws. file names an upload that
	 * no caller makes, and is not read.
	 */
	public static String openUrl(Context context, String url, String method,
			RequestParams params, String file) throws WelvarenException {
		try {
			String query = params.encode();
			boolean get = "GET".equals(method);
			HttpURLConnection conn = (HttpURLConnection) new URL(get && query.length() > 0
					? url + "?" + query : url).openConnection();
			conn.setRequestMethod(method);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new WelvarenException("HTTP " + code + " " + url, code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new WelvarenException(e.toString(), -1);
		}
	}
}
