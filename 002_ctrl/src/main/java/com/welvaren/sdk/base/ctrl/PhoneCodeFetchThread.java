/*
 * Fetches the phone login code in the background for PhoneCodeRequestTask and reports the result
 * only through fields on the shared dialog controller. It requests oauth2/phone_login_code/ and
 * stores the raw reply in codeResponse. On a network failure it clears the reply and sets
 * codeStatus to 0, which ends the task's 30-second wait. A reply carrying both login_code and
 * send_phone is parsed: check_code is kept for the later login poll, and the other two values go
 * to onPhoneCodeReady.
 */
package com.welvaren.sdk.base.ctrl;

import com.welvaren.net.WelvarenException;
import com.welvaren.sdk.ErrorReporter;
import com.welvaren.sdk.HttpUtil;
import com.welvaren.sdk.Logger;
import com.welvaren.sdk.RequestParams;
import com.welvaren.sdk.WelvarenSDK;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneCodeFetchThread extends Thread {
	PhoneCodeFetchThread(PhoneCodeRequestTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		RequestParams params = new RequestParams();
		WelvarenSDK.getInstance().addPhoneParams(task.dialogCtrl.context, params);
		String url = WelvarenSDK.SERVER + "oauth2/phone_login_code/";
		try {
			task.dialogCtrl.codeResponse = HttpUtil.openUrl(task.context,
					url, "GET", params, null);
			Logger.log("ssjjSdkLog",
					"url = " + url);
		} catch (WelvarenException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			task.dialogCtrl.codeResponse = null;
			task.dialogCtrl.codeStatus = 0;
		}
		// The indexOf checks act as a pre-filter, so a reply that lacks either key is marked as
		// failed (codeStatus 0) and is never parsed.
		if (task.dialogCtrl.isValidResponse(task.dialogCtrl.codeResponse)) {
			int loginCodeIndex = task.dialogCtrl.codeResponse.indexOf("login_code");
			int sendPhoneIndex = task.dialogCtrl.codeResponse.indexOf("send_phone");
			if (loginCodeIndex >= 0 && sendPhoneIndex >= 0) {
				try {
					JSONObject json = new JSONObject(task.dialogCtrl.codeResponse);
					String sendPhone = json.getString("send_phone");
					String loginCode = json.getString("login_code");
					task.dialogCtrl.checkCode = json.getString("check_code");
					task.dialogCtrl.onPhoneCodeReady(task.context, sendPhone, loginCode);
				} catch (JSONException e) {
					e.printStackTrace();
					ErrorReporter.report(e);
				}
			} else {
				task.dialogCtrl.codeStatus = 0;
			}
		}
	}
	final PhoneCodeRequestTask task;
}
