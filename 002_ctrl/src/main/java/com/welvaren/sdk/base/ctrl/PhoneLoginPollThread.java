/*
 * Polls oauth2/phone_login/ with the check code every 3 seconds until retryCount, which
 * PhoneRegisterDialogCtrl shares with PhoneLoginTask, runs out. Each reply is written to
 * dialogCtrl.response, which PhoneLoginTask.pollLogin reads once per second, or "network_err" if
 * the request throws. Polling stops early on a reply containing autoStr, or on an error containing
 * 301, which also sets retryCount to 0.
 */
package com.welvaren.sdk.base.ctrl;

import com.welvaren.net.WelvarenException;
import com.welvaren.sdk.ErrorReporter;
import com.welvaren.sdk.HttpUtil;
import com.welvaren.sdk.Logger;
import com.welvaren.sdk.RequestParams;
import com.welvaren.sdk.WelvarenSDK;

class PhoneLoginPollThread extends Thread {
	PhoneLoginPollThread(PhoneLoginTask task, String checkCode) {
		this.task = task;
		this.checkCode = checkCode;
	}
	@Override
	public void run() {
		RequestParams params = new RequestParams();
		WelvarenSDK.getInstance().addPhoneParams(task.dialogCtrl.context, params);
		params.add("check_code", checkCode);
		String url = WelvarenSDK.SERVER + "oauth2/phone_login/";
		// With the budget of 10 set by PhoneCodeRequestTask, this makes at most 10 requests about
		// 3 seconds apart, plus request time.
		while (task.dialogCtrl.retryCount > 0) {
			try {
				task.dialogCtrl.response = HttpUtil.openUrl(task.context,
						url, "GET", params, null);
				Logger.log("ssjjSdkLog",
						"url = " + url);
			} catch (WelvarenException e) {
				e.printStackTrace();
				ErrorReporter.report(e);
				task.dialogCtrl.response = "network_err";
			}
			// Decremented once the reply is stored, so the count is 0 only after the last reply,
			// which pollLogin treats as "no more replies".
			--task.dialogCtrl.retryCount;
			// A failed reply that is neither success nor 301 falls through to the sleep and is
			// retried.
			if (task.dialogCtrl.isValidResponse(task.dialogCtrl.response)) {
				if (task.dialogCtrl.response.indexOf("autoStr") >= 0) {
					// 登录成功
					break;
				} else if (task.dialogCtrl.response.indexOf("error") >= 0 &&
						task.dialogCtrl.response.contains("301")) {
					// 注册失败，不再重试
					task.dialogCtrl.retryCount = 0;
					break;
				}
			}
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	final PhoneLoginTask task;
	final String checkCode;
}
