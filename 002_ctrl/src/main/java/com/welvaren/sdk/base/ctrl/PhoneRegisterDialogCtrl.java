package com.welvaren.sdk.base.ctrl;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaren.sdk.base.ui.DialogFactory;
import com.welvaren.sdk.base.ui.ScreenAdapter;

import java.util.ArrayList;

/**
 * The phone-registration dialog. Opening it shows the dialog and starts PhoneCodeRequestTask,
 * which has the login code sent by SMS and hands over to PhoneLoginTask; both tasks drive the
 * views and the state below. Retry starts over; cancel closes the dialog and the running tasks.
 */
public class PhoneRegisterDialogCtrl implements View.OnClickListener {
	private static final ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();

	TextView messageView;
	TextView hintView;
	View retryView;
	View cancelView;
	// The tasks also serve a layout with an extra view, a progress dialog and an SMS receiver;
	// this one has none of them.
	View extraView;
	Dialog dialog;
	Dialog progressDialog;
	BroadcastReceiver receiver;

	// Written by the request threads while the tasks read them.
	volatile int codeStatus;
	volatile int retryCount;
	volatile String codeResponse;
	volatile String checkCode;
	volatile String response;
	volatile int elapsedSeconds;
	volatile String errorMessage;

	Context context;
	PhoneRegisterListener listener;
	LoginHelper loginHelper = new LoginHelper();

	public PhoneRegisterDialogCtrl(Context context, PhoneRegisterListener listener) {
		this.context = context;
		this.listener = listener;
		ScreenAdapter.init(context);
		dialog = DialogFactory.createDialog(context);
		dialog.setCancelable(false);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		int p = ScreenAdapter.dp(16);
		root.setPadding(p, p, p, p);
		TextView title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(20F));
		title.setTextColor(0xFF08A1D3);
		title.setText("手机一键注册");
		root.addView(title);
		messageView = new TextView(context);
		root.addView(messageView);
		hintView = new TextView(context);
		hintView.setTextColor(0xFF555555);
		root.addView(hintView);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.CENTER);
		retryView = addButton(buttons, "重试");
		cancelView = addButton(buttons, "取消");
		root.addView(buttons);
		dialog.setContentView(root);
		dialog.show();
		start();
	}

	private View addButton(LinearLayout parent, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(this);
		parent.addView(button);
		return button;
	}

	private void start() {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleSize(16F));
		messageView.setTextColor(0xFF333333);
		messageView.setText("正在获取注册码");
		hintView.setText("注册码将由短信发出，请稍候");
		hintView.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.INVISIBLE);
		cancelView.setVisibility(View.INVISIBLE);
		// doInBackground casts its parameters to String[].
		new PhoneCodeRequestTask(this, context).execute(new String[0]);
	}

	@Override
	public void onClick(View v) {
		if (v == retryView) {
			start();
		} else {
			dialog.dismiss();
			for (AsyncTask task : tasks) {
				task.cancel(true);
			}
			tasks.clear();
		}
	}

	static void registerTask(AsyncTask task) {
		tasks.add(task);
	}

	static void unregisterTask(AsyncTask task) {
		tasks.remove(task);
	}

	boolean isValidResponse(String s) {
		return s != null && s.length() > 0;
	}

	/** Sends the login code by SMS to the service's number; the sign-in then follows from it. */
	void onPhoneCodeReady(Context context, String sendPhone, String loginCode) {
		SmsManager.getDefault().sendTextMessage(sendPhone, null, loginCode, null, null);
		codeStatus = 1;
	}
}
