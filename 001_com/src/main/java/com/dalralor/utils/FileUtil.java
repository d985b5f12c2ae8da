package com.dalralor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dalralor.mhsj.GameInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
	public interface ProgressListener {
		void onProgressUpdate(long current, long total);
	}

	/** A string of the application meta-data in the manifest of the current activity's package. */
	public static String getMetaData(String key) {
		Activity activity = GameInfo.getCurrentActivity();
		try {
			return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The folder the resources are downloaded and unzipped into: mhsj_res in the app's external
	 * files folder, or in its internal one while external storage is not available. Created if
	 * absent.
	 */
	public static String getResourceDir() {
		Activity activity = GameInfo.getCurrentActivity();
		File root = activity.getExternalFilesDir(null);
		File dir = new File(root != null ? root : activity.getFilesDir(), "mhsj_res");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** getResourceDir for the native side. */
	public static String callGetResourceDir() {
		return getResourceDir();
	}

	/** The lower-case hex md5 of the file, or "" when it cannot be read. */
	public static String md5DigestOf(String path, ProgressListener listener) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			long total = new File(path).length();
			InputStream is = new FileInputStream(path);
			try {
				byte[] buffer = new byte[64 * 1024];
				long current = 0;
				int n;
				while ((n = is.read(buffer)) > 0) {
					md.update(buffer, 0, n);
					current += n;
					if (listener != null) {
						listener.onProgressUpdate(current, total);
					}
				}
			} finally {
				is.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Unzips the stream into dir; progress counts the stream's bytes consumed out of those
	 * available at the start. The caller closes the stream.
	 */
	public static boolean unzipStreamTo(InputStream is, String dir, ProgressListener listener) {
		try {
			long total = Math.max(is.available(), 1);
			ZipInputStream zis = new ZipInputStream(is);
			byte[] buffer = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					int n;
					while ((n = zis.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
				if (listener != null) {
					listener.onProgressUpdate(total - is.available(), total);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Hands the apk to the package installer. */
	public static void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		GameInfo.getCurrentActivity().startActivity(intent);
	}

	/** MB free in the resource folder. */
	public static long getSdcardFreeSpace() {
		return new File(getResourceDir()).getUsableSpace() / (1024 * 1024);
	}

	/** The drawable of an image in the assets, or null when there is none. */
	public static Drawable getDrawableFromAsset(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			try {
				return Drawable.createFromStream(is, name);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
