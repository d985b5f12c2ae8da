package com.welvaren.sdk.base.ctrl;

import android.content.Context;

import com.welvaren.sdk.ErrorReporter;
import com.welvaren.sdk.RequestParams;
import com.welvaren.sdk.WelvarenSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The sign-in records of phone registration: the kind of user, kept in the SDK's stored files, and
 * the registration log sent to the sign-in service.
 */
public class LoginHelper {
	/** Writes type to the file phone_user in WelvarenSDK's folder. */
	public void setPhoneUser(Context context, String type) {
		File dir = WelvarenSDK.getInstance().fileDir();
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, "phone_user"));
			out.write(type.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			ErrorReporter.report(e);
		}
	}

	/** Posts whether registration succeeded, and the user's suid, to WelvarenSDK.SERVER + page. */
	public void sendPhoneRegLog(Context context, String page, boolean ok, String suid) {
		RequestParams params = new RequestParams();
		WelvarenSDK.getInstance().addPhoneParams(context, params);
		params.add("ok", ok ? "1" : "0");
		params.add("suid", suid);
		new PhoneRegLogThread(context, WelvarenSDK.SERVER + page, params).start();
	}
}
