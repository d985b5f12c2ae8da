/*
 * Example run under Robolectric against the stub server that opens each dialog of the library on
 * one plain activity and prints what it shows and what its listeners receive. run starts the
 * server, goes through the account list, phone registration, splash and update sections in that
 * order, and stops the server in finally. Sections drive the dialogs by clicking views found with
 * find and print their state with texts, both of which walk the view tree depth first. idle
 * advances the main looper's clock so posted and delayed work runs.
 */
package com.welvaren.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvaren.net.WelvarenException;
import com.welvaren.sdk.AccountActionListener;
import com.welvaren.sdk.AccountEntry;
import com.welvaren.sdk.base.ctrl.AccountListDialog;
import com.welvaren.sdk.base.ctrl.PhoneRegisterDialogCtrl;
import com.welvaren.sdk.base.ctrl.PhoneRegisterListener;
import com.welvaren.sdk.base.ctrl.SplashScreen;
import com.welvaren.sdk.base.ctrl.UpdateDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.StubServer;

/**
 * The library's example: under Robolectric and against the stub server, it opens each dialog, taps
 * through it and prints what the listeners receive. Run from the project folder:
 * mvn -q -B test -pl 002_ctrl -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	/**
	 * One plain activity set up in run and used as the owner of every dialog.
	 */
	Activity activity;
	/**
	 * Set by either registration listener; the polling loop in phoneRegistration stops on it.
	 */
	boolean phoneDone;

	AccountActionListener accountListener = new AccountActionListener() {
		public void onSelectAccount(String username, String token) {
			print("  listener: onSelectAccount(" + username + ", " + token + ")");
		}
		public void onLoginAccount(String username, String id) {
			print("  listener: onLoginAccount(" + username + ", " + id + ")");
		}
		public void onDeleteAccount(String id) {
			print("  listener: onDeleteAccount(" + id + ")");
		}
		public void onClose() {
			print("  listener: onClose()");
		}
		public void onBackPressed() {
			print("  listener: onBackPressed()");
		}
	};

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			accountList();
			phoneRegistration();
			splash();
			updatePrompt();
		} finally {
			server.stop();
		}
	}

	void accountList() {
		print("== AccountListDialog");
		// The list is wrapped in an ArrayList so it can change size; the second entry's time is
		// three hours before now, the first has none.
		List<AccountEntry> accounts = new ArrayList<>(Arrays.asList(
				new AccountEntry("guest_1024", "token-a", "1024", "1", null),
				new AccountEntry("player_2048", "token-b", "2048", "2",
						String.valueOf(System.currentTimeMillis() - 3 * 3600000L))));
		ListView list = openAccounts(accounts);
		print("tap 删除 on player_2048");
		// Row 1 is player_2048, whose type "2" gives it a 删除 button, and the tap is expected to
		// raise a confirmation alert.
		find(list.getChildAt(1), "删除").performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		print("  asks: " + shadowOf(alert).getMessage() + " -> tap 确定");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		print("  rows left: " + list.getChildCount());
		print("tap the row guest_1024");
		// A row tap goes to AccountListAdapter.onClick and on to the dialog's onAccountSelected.
		list.getChildAt(0).performClick();
		list = openAccounts(accounts);
		print("tap 登录 on guest_1024");
		find(list.getChildAt(0), "登录").performClick();
		openAccounts(accounts);
		print("tap 其他帐号");
		((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "其他帐号").getParent()).performClick();
		openAccounts(accounts);
		print("press Back");
		// Back is sent as a down then an up event, as a real key press would be.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
	}

	/**
	 * Builds a new dialog for each step, lets the looper run 100 ms, then prints its texts and
	 * returns its list for tapping rows.
	 */
	ListView openAccounts(List<AccountEntry> accounts) {
		new AccountListDialog(activity, accounts, accountListener);
		idle(100);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		print("shows: " + texts(root, new StringBuilder()));
		return (ListView) find(root, ListView.class);
	}

	void phoneRegistration() throws InterruptedException {
		print("== PhoneRegisterDialogCtrl (takes a few seconds)");
		new PhoneRegisterDialogCtrl(activity, new PhoneRegisterListener() {
			public void onComplete(Bundle values) {
				print("  listener: onComplete(" + values + ")");
				phoneDone = true;
			}
			public void onWelvarenException(WelvarenException e) {
				print("  listener: onWelvarenException(" + e.getStatusCode() + " " + e.getMessage() + ")");
				phoneDone = true;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		String shown = "";
		// Polls for up to 60 seconds, running due looper work each round and printing the dialog's
		// texts only when they differ from the last print.
		for (long end = System.currentTimeMillis() + 60000; !phoneDone && System.currentTimeMillis() < end;) {
			idle(0);
			String now = texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
			if (!now.equals(shown)) {
				print("shows: " + now);
				shown = now;
			}
			Thread.sleep(100);
		}
		// Reads the last text message recorded by Robolectric's SMS manager shadow.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		print("SMS sent to " + sms.getDestinationAddress() + ": " + sms.getText());
		print("dialog showing: " + dialog.isShowing());
	}

	void splash() {
		print("== SplashScreen.show2(1500, listener)");
		SplashScreen splash = new SplashScreen(activity);
		splash.show2(1500, d -> print("  listener: onDismiss(" + d + ")"));
		idle(100);
		print("splash showing: " + ShadowDialog.getLatestDialog().isShowing());
		print("1.5 s later");
		// show2 is given 1500 ms; the second check comes after advancing the clock by that amount.
		idle(1500);
		print("splash showing: " + ShadowDialog.getLatestDialog().isShowing());
	}

	void updatePrompt() {
		print("== UpdateDialog");
		UpdateDialog update = new UpdateDialog(activity);
		update.confirmButton.setOnClickListener(v -> print("  listener: 立即更新 clicked"));
		update.getDialog().show();
		View root = update.getDialog().getWindow().getDecorView();
		print("shows: " + texts(root, new StringBuilder()));
		// Sets the dialog's progress bar directly so the texts printed after it show what the
		// dialog displays at 40 and at 100.
		update.progressBar.setProgress(40);
		print("setProgress(40) shows: " + texts(root, new StringBuilder()));
		update.progressBar.setProgress(100);
		print("setProgress(100) shows: " + texts(root, new StringBuilder()));
		print("tap 立即更新");
		find(root, "立即更新").performClick();
		print("tap 以后再说");
		find(root, "以后再说").performClick();
		print("dialog showing: " + update.getDialog().isShowing());
	}

	static void print(String line) {
		System.out.println(line);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The visible texts under v, separated by " | ". */
	static StringBuilder texts(View v, StringBuilder sb) {
		// A view that is not visible is skipped with everything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return sb;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// " | " is added only once the builder already holds text, so there is no leading
			// separator.
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), sb);
		}
		return sb;
	}

	/** The first view under v that is a TextView with this text, or of this type. */
	static View find(View v, Object what) {
		// && binds tighter than ||: a view matches if it is an instance of the class given, or a
		// TextView whose text equals the string given; the search is depth first, parent before
		// children.
		if (what instanceof Class && ((Class<?>) what).isInstance(v) || v instanceof TextView && what.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
