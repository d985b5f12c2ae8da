/*
 * Reads the crash folder of the activity that GameInfo holds, so GameInfo.setCurrentActivity must
 * have been called first. Every request runs on the calling thread and blocks it for up to the
 * timeouts per file. A file that fails to send, or that the server does not answer with 200, stays
 * in the folder, so a later call sends it again.
 */
package com.dalralor.mhsj;

import com.dalralor.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the crash reports waiting in the app's crash folder (files/crash) to the URL of the
 * setting crash_report_url, one POST per file, and deletes each one the server took.
 */
public class CrashReporter {
	public void sendReports(String packageName, String versionName) {
		File[] files = new File(GameInfo.getCurrentActivity().getFilesDir(), "crash").listFiles();
		// listFiles gives null when the folder is absent or cannot be listed, and then there is
		// nothing to send.
		if (files == null) {
			return;
		}
		// The URL is looked up once and shared by every file in the loop.
		String url = FileUtil.getMetaData("crash_report_url");
		for (File file : files) {
			try {
				// The file name, package and version travel URL-encoded in the query string, while
				// the request body is the raw bytes of the file.
				HttpURLConnection conn = (HttpURLConnection) new URL(url + "?file="
						+ URLEncoder.encode(file.getName(), "UTF-8") + "&package="
						+ URLEncoder.encode(packageName, "UTF-8") + "&version="
						+ URLEncoder.encode(versionName, "UTF-8")).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream os = conn.getOutputStream();
				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) {
					os.write(buffer, 0, n);
				}
				is.close();
				os.close();
				// getResponseCode waits for the server's reply. Only 200 deletes the file, so any
				// other code leaves it for the next call.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					file.delete();
				}
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
