package com.welvaren.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

/**
 * The platform SDK as the dialogs use it: the sign-in service's address, the device's identity
 * sent with its requests, and the folder of files the SDK stores on external storage.
 */
public class WelvarenSDK {
	/** Base URL of the sign-in service, from the setting welvaren.server. */
	public static final String SERVER = System.getProperty("welvaren.server", "http://127.0.0.1:8976/");
	private static WelvarenSDK instance;

	public static synchronized WelvarenSDK getInstance() {
		if (instance == null) {
			instance = new WelvarenSDK();
		}
		return instance;
	}

	public void addPhoneParams(Context context, RequestParams params) {
		params.add("model", Build.MODEL);
		params.add("android_id", Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		params.add("package", context.getPackageName());
	}

	public File fileDir() {
		return new File(Environment.getExternalStorageDirectory(), "welvaren");
	}

	public void deleteAllSyFile() {
		File[] files = fileDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
