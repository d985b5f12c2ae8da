/*
 * Robolectric tests of the dialogs built in code: the account list, phone registration against
 * StubServer, the splash, the update prompt and the time-ago labels. Listener interfaces are
 * replaced by proxies that log each call into calls. The main looper is advanced by hand with
 * idle, or polled with waitFor while background threads work, so each assertion sees the UI after
 * the queued work has run.
 */
package com.welvaren.sdk.base.ctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaren.sdk.AccountActionListener;
import com.welvaren.sdk.AccountEntry;
import com.welvaren.sdk.WelvarenSDK;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * setup takes the activity through create, start and resume, so dialogs have a live window to
	 * attach to.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty list.
	 */
	final List<String> calls = new ArrayList<>();

	/** A listener that records each call as "name [args]". */
	<T> T recorder(Class<T> type) {
		// Every method of the proxy returns null, so it only fits interfaces whose methods return
		// void or an object. For a method with no arguments args is null, and Arrays.toString
		// gives "null", as in "onClose null".
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			calls.add(m.getName() + " " + Arrays.toString(args));
			return null;
		}));
	}

	/**
	 * Depth-first, parent before children; gives the first TextView whose whole text equals text,
	 * or null when none matches.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Robolectric keeps the main looper paused; this moves its clock on by ms and runs the work
	 * that comes due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * For work on real background threads: every 50 ms it lets the main looper run what those
	 * threads posted, and fails after 30 seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(0);
			Thread.sleep(50);
		}
	}

	AccountListDialog accounts(List<AccountEntry> list) {
		AccountListDialog d = new AccountListDialog(activity, list, recorder(AccountActionListener.class));
		// Lets the dialog's queued main-thread work run before its rows are counted.
		idle(100);
		return d;
	}

	@Test
	public void accountList() throws Exception {
		// The second entry's time is 1,500,000 ms (25 minutes) ago, and its row is expected to
		// read "20 分钟前"; the first has no time.
		List<AccountEntry> list = new ArrayList<>(Arrays.asList(new AccountEntry("guest", "t1", "1", "1", null),
				new AccountEntry("bob", "t2", "2", "2", "" + (System.currentTimeMillis() - 1500000))));
		AccountListDialog d = accounts(list);
		View root = d.dialog.getWindow().getDecorView();
		assertEquals(2, d.listView.getChildCount());
		assertNotNull(find(d.listView.getChildAt(1), "20 分钟前"));

		find(d.listView.getChildAt(1), "删除").performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除该帐号的登录信息吗？", shadowOf(alert).getMessage());
		// Declining the confirmation must keep both rows; accepting it at 516 leaves one and logs
		// onDeleteAccount.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals(2, d.listView.getChildCount());
		find(d.listView.getChildAt(1), "删除").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(1, d.listView.getChildCount());

		File stored = new File(WelvarenSDK.getInstance().fileDir(), "phone_user");
		new LoginHelper().setPhoneUser(activity, "2");
		TextView title = find(root, "选择帐号");
		// Three long presses on the title keep phone_user; the fourth deletes it and shows the
		// "ok" toast.
		for (int i = 0; i < 3; i++) {
			title.performLongClick();
		}
		assertTrue(stored.exists());
		title.performLongClick();
		assertFalse(stored.exists());
		assertEquals("ok", ShadowToast.getTextOfLatestToast());

		Dialog shown = d.dialog;
		// Each way out of the list (tapping a row, its 登录 button, the row holding 其他帐号, Back) must
		// close the dialog, so a fresh one is built each time.
		d.listView.getChildAt(0).performClick();
		assertFalse(shown.isShowing());
		shown = (d = accounts(list)).dialog;
		find(d.listView.getChildAt(0), "登录").performClick();
		assertFalse(shown.isShowing());
		shown = accounts(list).dialog;
		((View) find(shown.getWindow().getDecorView(), "其他帐号").getParent()).performClick();
		assertFalse(shown.isShowing());
		shown = accounts(list).dialog;
		// Back needs both the down and the up event.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			shown.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		assertFalse(shown.isShowing());
		// The whole listener log, in order: one entry per action above.
		assertEquals(Arrays.asList("onDeleteAccount [2]", "onSelectAccount [guest, t1]", "onLoginAccount [guest, 1]",
				"onClose null", "onBackPressed null"), calls);
	}

	@Test
	public void phoneRegistration() throws Exception {
		// The constructor shows the dialog and starts the code request at once; StubServer isn't
		// running yet, so that request fails.
		PhoneRegisterDialogCtrl ctrl = new PhoneRegisterDialogCtrl(activity, recorder(PhoneRegisterListener.class));
		// No server yet: the code request fails.
		waitFor(() -> ctrl.retryView.getVisibility() == View.VISIBLE);
		assertEquals("获取注册码失败，请检查网络!", ctrl.messageView.getText().toString());
		assertEquals(View.VISIBLE, ctrl.cancelView.getVisibility());
		StubServer server = StubServer.start();
		try {
			// Retry runs the whole sequence again, this time with StubServer answering, until the
			// listener is called.
			ctrl.retryView.performClick();
			waitFor(() -> !calls.isEmpty());
		} finally {
			server.stop();
		}
		// The login bundle must carry a 16-digit autoStr and a numeric suid.
		assertTrue(calls.get(0), calls.get(0).matches("onComplete \\[Bundle\\[\\{.*autoStr=\\d{16}.*suid=\\d+.*"));
		assertFalse(ctrl.dialog.isShowing());
		// Robolectric's SmsManager shadow keeps the last text sent, showing the code went out by
		// SMS.
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress().startsWith("1069"));
	}

	@Test
	public void splash() {
		SplashScreen splash = new SplashScreen(activity);
		// The callback is added to calls when the splash ends by itself after 1000 ms.
		splash.show2(1000, d -> calls.add("dismissed"));
		idle(100);
		assertTrue(splash.dialog.isShowing());
		ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) splash.dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The logo image is 32 px wide and its background 64 px.
		assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		assertEquals(64, ((BitmapDrawable) logo.getBackground()).getBitmap().getWidth());
		idle(1000);
		assertFalse(splash.dialog.isShowing());
		splash = new SplashScreen(activity);
		splash.show2(1000, d -> calls.add("dismissed"));
		idle(100);
		splash.dismiss();
		idle(2000);
		// Over both splashes the callback ran just once in all.
		assertEquals(Arrays.asList("dismissed"), calls);
	}

	@Test
	public void updatePrompt() {
		UpdateDialog update = new UpdateDialog(activity);
		update.getDialog().show();
		View root = update.getDialog().getWindow().getDecorView();
		assertNotNull(find(root, "更新提示"));
		assertNotNull(find(root, "立即更新"));
		// The label follows the bar: 40 shows "40%", 100 shows "已完成".
		update.progressBar.setProgress(40);
		assertNotNull(find(root, "40%"));
		update.progressBar.setProgress(100);
		assertNotNull(find(root, "已完成"));
		find(root, "以后再说").performClick();
		assertFalse(update.getDialog().isShowing());
	}

	@Test
	public void unknownCheckCodeShowsTheServerErrorAndReportsIt() throws Exception {
		PhoneRegisterDialogCtrl ctrl = new PhoneRegisterDialogCtrl(activity, recorder(PhoneRegisterListener.class));
		waitFor(() -> ctrl.retryView.getVisibility() == View.VISIBLE);
		StubServer server = StubServer.start();
		try {
			// Runs the sign-in step alone with check code "0"; the server's answer is shown in the
			// message, and the listener gets an exception.
			new PhoneLoginTask(ctrl, activity).execute(new String[] {"0"});
			waitFor(() -> !calls.isEmpty());
		} finally {
			server.stop();
		}
		assertEquals("301 unknown check_code", ctrl.messageView.getText().toString());
		assertEquals("onWelvarenException [com.welvaren.net.WelvarenException: 登录数据超时]", calls.get(0));
	}

	@Test
	public void timeAgoLabels() {
		long now = System.currentTimeMillis();
		// Text that isn't a number, here with spaces, gives 很久前; 50 hours gives 2 天前, 200 minutes
		// 3 小时前, and a time a minute ahead 刚刚.
		assertEquals("很久前", AccountListDialog.formatTimeAgo(" null "));
		assertEquals("2 天前", AccountListDialog.formatTimeAgo("" + (now - 50 * 3600000L)));
		assertEquals("3 小时前", AccountListDialog.formatTimeAgo("" + (now - 200 * 60000L)));
		assertEquals("刚刚", AccountListDialog.formatTimeAgo("" + (now + 60000)));
	}
}
