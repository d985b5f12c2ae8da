/*
 * Runs the second step of phone registration. pollLogin starts PhoneLoginPollThread and waits for
 * whatever is left of the 30-second budget, reading the response and retryCount that the thread
 * writes. Each second it publishes a countdown or a status code: -2 for success, -1 for a server
 * error and -3 for a network error. updateProgress shows these on the UI thread. onLoginResult
 * then turns the final response into a Bundle for the listener, or into a WelvarenException.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.welvaren.net.WelvarenException;
import com.welvaren.sdk.base.ui.ScreenAdapter;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneLoginTask extends AsyncTask {
	Context context;

	PhoneLoginTask(PhoneRegisterDialogCtrl dialogCtrl, Context context) {
		this.dialogCtrl = dialogCtrl;
		this.context = context;
		PhoneRegisterDialogCtrl.registerTask(this);
	}

	/**
	 * Runs on the UI thread. The task is unregistered at the end on every path.
	 */
	protected void onLoginResult(String result) {
		if (dialogCtrl.isValidResponse(result)) {
			// Any body containing "error" ends in exception 104. A "network_err" body does not
			// contain "error", so it reaches the JSON branch, fails to parse, leaves the bundle
			// empty and ends in exception 105.
			if (result.indexOf("error") >= 0) {
				// 登录失败
				dialogCtrl.listener
						.onWelvarenException(new WelvarenException("登录数据超时",
								104));
			} else {
				/** 用户登录成功 **/
				Bundle bundle = new Bundle();
				try {
					JSONObject json = new JSONObject(result);
					bundle.putString("access_token", json.getString("access_token"));
					bundle.putString("expires_in", json.getString("expires_in"));
					bundle.putString("username", json.getString("username"));
					bundle.putString("timestamp", json.getString("timestamp"));
					bundle.putString("signStr", json.getString("signStr"));
					bundle.putString("autoStr", json.getString("autoStr"));
					bundle.putString("suid", json.getString("suid"));
					// bindPhone is always "1" here, not read from the reply.
					bundle.putString("bindPhone", "1");
					bundle.putString("targetServerId",
							json.getString("targetServerId"));
					bundle.putString("verifyToken", json.getString("verifyToken"));
					bundle.putString("forcePayBack", json.getString("forcePayBack"));

					dialogCtrl.loginHelper.setPhoneUser(context, "2");
					if (dialogCtrl.progressDialog != null) {
						dialogCtrl.progressDialog.dismiss();
					}
					if (dialogCtrl.dialog != null && dialogCtrl.dialog.isShowing()) {
						dialogCtrl.dialog.dismiss();
					}
					// Nulling the field stops a second unregisterReceiver call, which Android
					// rejects for a receiver that is no longer registered.
					if (dialogCtrl.receiver != null) {
						dialogCtrl.context.unregisterReceiver(dialogCtrl.receiver);
						dialogCtrl.receiver = null;
					}
					dialogCtrl.listener.onComplete(bundle);
					dialogCtrl.loginHelper.sendPhoneRegLog(dialogCtrl.context, "phone_register.php", true, json.getString("suid"));
				} catch (JSONException e) {
					if (dialogCtrl.progressDialog != null) {
						dialogCtrl.progressDialog.dismiss();
					}
					if (dialogCtrl.dialog != null && dialogCtrl.dialog.isShowing()) {
						dialogCtrl.dialog.dismiss();
					}
					// A getString that fails partway leaves earlier keys in the bundle. For
					// example, if targetServerId is missing, eight entries are already set, so the
					// listener still gets onComplete with that partial bundle.
					if (bundle != null
							&& bundle.size() > 0) {
						dialogCtrl.listener.onComplete(bundle);
					} else {
						dialogCtrl.listener.onWelvarenException(new WelvarenException(
								"登录数据超时", 105));
					}
				}
			}
		}
		PhoneRegisterDialogCtrl.unregisterTask(this);
	}

	/**
	 * The check code comes from params[0], which PhoneCodeRequestTask passes as a one-element
	 * String[].
	 */
	protected String pollLogin(String... params) {
		String checkCode = params[0];
		new PhoneLoginPollThread(this, checkCode).start();
		// For example, if the code took 4 seconds, polling gets 26 more seconds.
		int secondsLeft = 30 - dialogCtrl.elapsedSeconds;
		while (secondsLeft > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (dialogCtrl.isValidResponse(dialogCtrl.response)) {
				if (dialogCtrl.response.indexOf("autoStr") >= 0) {
					// 登录成功
					publishProgress(new Integer[]{-2});
					try {
						// The pause keeps the success message on screen before onPostExecute
						// closes the dialog.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				} else if (dialogCtrl.retryCount == 0) {
					// 已重试多次，不能再重试。
					if (dialogCtrl.response.indexOf("error") >= 0) {
						try {
							JSONObject json = new JSONObject(dialogCtrl.response);
							dialogCtrl.errorMessage = json.getString("error");
						} catch (JSONException e) {
							e.printStackTrace();
							dialogCtrl.errorMessage = "用户注册失败，请使用其他方式登录!";
						}
					}
					break;
				}
			}
			// The countdown is published after the checks, so a tick that breaks publishes
			// nothing.
			publishProgress(new Integer[]{--secondsLeft});
		}
		// The loop is re-examined afterwards so that timeouts and both early exits all map the
		// final response to a progress code. errorMessage falls back to fixed text when the error
		// field cannot be read.
		if (dialogCtrl.isValidResponse(dialogCtrl.response)) {
			if (dialogCtrl.response.indexOf("autoStr") >= 0) {
				// 登录成功
				publishProgress(new Integer[]{-2});
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (dialogCtrl.response.indexOf("error") >= 0) {
					try {
						JSONObject json = new JSONObject(dialogCtrl.response);
						dialogCtrl.errorMessage = json.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
						dialogCtrl.errorMessage = "用户注册失败，请使用其他方式登录!";
					}
					publishProgress(new Integer[]{-1});
				}
				if (dialogCtrl.response.indexOf("network_err") >= 0) {
					publishProgress(new Integer[]{-3});
				}
			}
		}
		// The raw response is returned unchanged and goes on to onLoginResult.
		return dialogCtrl.response;
	}

	/**
	 * Runs on the UI thread through onProgressUpdate. Both error codes also send a failed
	 * registration log.
	 */
	protected void updateProgress(Integer... progress) {
		final int ERROR_COLOR = 0xFFFE0000;
		if (progress[0] == -1) {
			// 登录错误，允许重试。
			dialogCtrl.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20.0F));
			dialogCtrl.messageView.setTextColor(ERROR_COLOR);
			dialogCtrl.messageView.setText(dialogCtrl.errorMessage);
			dialogCtrl.hintView.setVisibility(View.INVISIBLE);
			dialogCtrl.retryView.setVisibility(View.VISIBLE);
			dialogCtrl.cancelView.setVisibility(View.VISIBLE);
			if (dialogCtrl.extraView != null) {
				dialogCtrl.extraView.setVisibility(View.GONE);
			}
			dialogCtrl.loginHelper.sendPhoneRegLog(dialogCtrl.context, "phone_register.php", false, "0");
		} else 
		if (progress[0] == -3) {
			// 网络错误
			dialogCtrl.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20.0F));
			dialogCtrl.messageView.setTextColor(ERROR_COLOR);
			dialogCtrl.messageView.setText("网络超时了，请检查网络。");
			dialogCtrl.hintView.setVisibility(View.INVISIBLE);
			dialogCtrl.retryView.setVisibility(View.VISIBLE);
			dialogCtrl.cancelView.setVisibility(View.VISIBLE);
			if (dialogCtrl.extraView != null) {
				dialogCtrl.extraView.setVisibility(View.GONE);
			}
			dialogCtrl.loginHelper.sendPhoneRegLog(dialogCtrl.context, "phone_register.php", false, "0");
		} else 
		if (progress[0] == -2) {
			// 登录完成
			dialogCtrl.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20.0F));
			dialogCtrl.messageView.setTextColor(ERROR_COLOR);
			dialogCtrl.messageView.setText("注册成功，正在为你登录");
			dialogCtrl.hintView.setVisibility(View.INVISIBLE);
			// On success both buttons are hidden, so the user cannot retry or cancel while login
			// completes.
			dialogCtrl.retryView.setVisibility(View.INVISIBLE);
			dialogCtrl.cancelView.setVisibility(View.INVISIBLE);
			if (dialogCtrl.extraView != null) {
				dialogCtrl.extraView.setVisibility(View.GONE);
			}
		} else {
			final String HINT_TEXT = "正在为您注册";
			final String HINT_FORMAT_TEXT = "预计剩余时间：%d %s";
			final String SECOND_TEXT = " 秒";
			dialogCtrl.hintView.setText(HINT_TEXT);
			String progressText = String.format(HINT_FORMAT_TEXT, progress[0],
					SECOND_TEXT);
			dialogCtrl.messageView.setText(progressText);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return pollLogin((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoginResult((String) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}

	final PhoneRegisterDialogCtrl dialogCtrl;
}
