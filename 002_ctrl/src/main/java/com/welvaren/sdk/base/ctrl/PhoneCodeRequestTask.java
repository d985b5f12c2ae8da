/*
 * Runs the first step of phone registration as an AsyncTask. The constructor resets the
 * controller's shared state: codeStatus -1 means pending, retryCount is the poll budget, and
 * elapsedSeconds starts at 0. requestCode starts PhoneCodeFetchThread, then counts down while that
 * thread sets codeStatus. onCodeReceived then hands a usable check code to PhoneLoginTask.
 * Progress values of 0 or more are seconds left, and the negative values -1 (failure) and -3
 * (timeout) select error screens, so the two kinds never collide.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;

import com.welvaren.sdk.base.ui.ScreenAdapter;

class PhoneCodeRequestTask extends AsyncTask {
	Context context;

	PhoneCodeRequestTask(PhoneRegisterDialogCtrl dialogCtrl, Context context) {
		this.dialogCtrl = dialogCtrl;
		this.context = context;
		dialogCtrl.codeStatus = -1;
		dialogCtrl.retryCount = 10;
		dialogCtrl.codeResponse = null;
		dialogCtrl.checkCode = null;
		dialogCtrl.response = null;
		dialogCtrl.elapsedSeconds = 0;
		// Registered here and unregistered in onCodeReceived, so the task stays registered for its
		// whole run.
		PhoneRegisterDialogCtrl.registerTask(this);
	}

	/**
	 * Runs on the UI thread through onPostExecute. The task is unregistered whether or not the
	 * login step starts.
	 */
	protected void onCodeReceived(String checkCode) {
		if (dialogCtrl.isValidResponse(checkCode)) {
			PhoneLoginTask task = new PhoneLoginTask(dialogCtrl, dialogCtrl.context);
			task.execute(new String[]{checkCode});
		}
		PhoneRegisterDialogCtrl.unregisterTask(this);
	}

	protected String requestCode(String... params) {
		new PhoneCodeFetchThread(this).start();
		// The loop checks codeStatus once per second, so the result is seen up to one second after
		// the fetch thread sets it.
		int secondsLeft = 30;
		while (secondsLeft > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The first value published is 29 and the last is 0.
			publishProgress(new Integer[]{--secondsLeft});
			if (dialogCtrl.codeStatus != -1) {
				break;
			}
		}
		// For example, if the status changes during the fourth sleep, secondsLeft is 26 and
		// elapsedSeconds is 4. PhoneLoginTask subtracts this value from its own 30-second budget.
		dialogCtrl.elapsedSeconds = 30 - secondsLeft;
		String result = null;
		if (dialogCtrl.codeStatus == 1) {
			// 请求成功
			result = dialogCtrl.checkCode;
		} else if (dialogCtrl.codeStatus == -1) {
			// 请求超时
			publishProgress(new Integer[]{-3});
		} else if (dialogCtrl.codeStatus == 0) {
			// 请求失败
			publishProgress(new Integer[]{-1});
		}
		return result;
	}

	protected void updateProgress(Integer... progress) {
		final int ERROR_COLOR = 0xFFFE0000;
		if (progress[0] == -1) {
			// 请求失败
			dialogCtrl.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20.0F));
			dialogCtrl.messageView.setTextColor(ERROR_COLOR);
			dialogCtrl.messageView.setText("获取注册码失败，请检查网络!");
			dialogCtrl.hintView.setVisibility(View.INVISIBLE);
			dialogCtrl.retryView.setVisibility(View.VISIBLE);
			dialogCtrl.cancelView.setVisibility(View.VISIBLE);
			if (dialogCtrl.extraView != null) {
				dialogCtrl.extraView.setVisibility(View.GONE);
			}
		} else 
		if (progress[0] == -3) {
			// 请求超时
			dialogCtrl.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20.0F));
			dialogCtrl.messageView.setTextColor(ERROR_COLOR);
			dialogCtrl.messageView.setText("短信发送超时了，请重试或使用其他方式登录!");
			dialogCtrl.hintView.setVisibility(View.INVISIBLE);
			dialogCtrl.retryView.setVisibility(View.VISIBLE);
			dialogCtrl.cancelView.setVisibility(View.VISIBLE);
			if (dialogCtrl.extraView != null) {
				dialogCtrl.extraView.setVisibility(View.GONE);
			}
		} else {
			final String HINT_FORMAT_TEXT = "预计剩余时间：%d %s";
			final String SECOND_TEXT = "秒";
			String progressText = String.format(HINT_FORMAT_TEXT, progress[0], SECOND_TEXT);
			dialogCtrl.messageView.setText(progressText);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return requestCode((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onCodeReceived((String) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}

	final PhoneRegisterDialogCtrl dialogCtrl;
}
