/*
 * Robolectric tests of GameActivity. setUp resets the static state the activity reads (GameInfo,
 * the stub call logs, sms_record, PkgPreferences). It also sets the current activity and SdkProxy
 * before building GameActivity. Tests drive the activity through handler messages, JniHelp posts,
 * dialog buttons and keys. They then check the PlatformSdk and GameLibrary call logs, the started
 * intents, and app exits, which ExitTrap turns into exceptions.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dalralor.database.PkgPreferences;
import com.android.internal.telephony.ISms;
import com.dalralor.statistics.DalralorMobileSdk;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import stubs.GameLibrary;
import stubs.PlatformSdk;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** The device's contacts: 1 and 2 have numbers, 3 was invited before, 4 has no number. */
	public static class Contacts extends ContentProvider {
		public Cursor query(Uri u, String[] p, String sel, String[] a, String o) {
			// A phones query returns the numbers of the contact whose id is the last character of
			// the selection, so "...=1" gives 13800000001. Contact 2 gets two numbers.
			if (u.getPath().endsWith("phones")) {
				MatrixCursor c = new MatrixCursor(new String[] {"data1"});
				for (String n : sel.endsWith("=2") ? new String[] {"13800000002", "13900000002"} : new String[] {"1380000000" + sel.charAt(sel.length() - 1)})
					c.addRow(new Object[] {n});
				return c;
			}
			// Contact 4 has has_phone_number 0.
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "photo_id", "has_phone_number"});
			c.addRow(new Object[] {"1", "张三", 0L, 1});
			c.addRow(new Object[] {"2", "李四", 0L, 2});
			c.addRow(new Object[] {"3", "王五", 0L, 1});
			c.addRow(new Object[] {"4", "赵六", 0L, 0});
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void setUp() {
		// The native methods that GameActivity calls need this library loaded before the activity
		// is built.
		System.loadLibrary("game");
		// With ExitTrap installed, System.exit on this thread throws ExitTrap.Exit instead of
		// ending the JVM, and ends() relies on that.
		ExitTrap.install();
		app = RuntimeEnvironment.getApplication();
		// An empty uid means no role has logged in. backWithRoleEndsThroughTheExitPanel sets "42"
		// to mean the opposite.
		GameInfo.setUid("");
		GameInfo.setServerId(203);
		GameInfo.setPlayerName("小明");
		PlatformSdk.calls.clear();
		GameLibrary.calls.clear();
		// Seeding key "3" marks contact 3 as already invited. Together with contact 4, which has
		// no number, this leaves two contacts in the dialog.
		app.getSharedPreferences("sms_record", Context.MODE_PRIVATE).edit().clear().putInt("3", 1).commit();
		PkgPreferences.getInstance().init(app);
		// With the package type at 1, the update prompt offers the update. The already-updated
		// message needs the type set to 0.
		PkgPreferences.getInstance().setPkgType(1);
		PkgPreferences.getInstance().setPkgTypeUpdate(1);
		// as MainActivity leaves it before it starts the game
		GameInfo.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
		SdkProxy.init(new Handler(Looper.getMainLooper()));
		DalralorMobileSdk.getInstance().init(app);
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
	}

	private void login(int outcome) {
		// The login outcome travels in arg1. Idling the main looper lets the activity handle the
		// message and show any dialog before the asserts.
		game.getHandler().obtainMessage(Sdk.kLoginComplete, outcome, 0).sendToTarget();
		ShadowLooper.idleMainLooper();
	}

	private void fromGame(int what, int arg1, String obj) {
		// The message goes through the same JniHelp path the native side uses.
		JniHelp.postGameMessage(what, arg1, obj);
		ShadowLooper.idleMainLooper();
	}

	private static void ends(ThrowingRunnable r) {
		// Passes only when the runnable reaches System.exit.
		assertThrows(ExitTrap.Exit.class, r);
	}

	/** A dialog button's listener runs from the dialog's handler. */
	private static void tap(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void assertRestarted() {
		// The restart must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP and also finish the
		// game activity.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(game.isFinishing());
	}

	private static AlertDialog alert(int message) {
		// The latest alert must be showing, with the given string resource as its message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void logsInASecondAfterStartAndHidesTheCover() {
		View cover = game.findViewById(R.id.imageview_game);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Two seconds of looper time covers the delayed login request.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(PlatformSdk.calls.contains("login"));
		assertEquals(View.GONE, cover.getVisibility());
		login(Sdk.kLoginReload);
		assertEquals(View.VISIBLE, cover.getVisibility());
	}

	@Test
	public void loginFailureAsksToRetryOrEnds() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The log is cleared so that only the retry's login is counted.
		PlatformSdk.calls.clear();
		login(Sdk.kLoginFailed);
		tap(alert(R.string.login_error), AlertDialog.BUTTON_POSITIVE);
		// The retry happens after another second, and exactly one login call must follow.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("login"), PlatformSdk.calls);
		login(Sdk.kLoginFailed);
		final AlertDialog d = alert(R.string.login_error);
		// On the second failure, the negative button ends the app.
		ends(() -> tap(d, AlertDialog.BUTTON_NEGATIVE));
		assertTrue(game.isFinishing());
	}

	@Test
	public void loginCanceledEndsAndSwitchUserRestarts() {
		// Canceling the login ends the app. A switch-user message ends it too, but first starts
		// MainActivity again.
		ends(() -> login(Sdk.kLoginCanceled));
		assertTrue(game.isFinishing());
		ends(() -> {
			game.getHandler().sendEmptyMessage(Sdk.kSwitchUser);
			ShadowLooper.idleMainLooper();
		});
		assertRestarted();
	}

	private Dialog openContacts() {
		// Registering the provider under the contacts authority makes the dialog's queries reach
		// Contacts.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		fromGame(GameActivity.kOpenContacts, 0, null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof SendSMSDialog && d.isShowing());
		return d;
	}

	private static View item(Dialog d, int i) {
		GridView g = (GridView) d.findViewById(R.id.contacts);
		// This builds a fresh view for item i each time. Checks made on one view must therefore be
		// kept by the adapter for send to see them.
		return g.getAdapter().getView(i, null, g);
	}

	@Test
	public void invitesCheckedContactsBySms() {
		// the device's SMS service, which SmsManager.divideMessage asks about the subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(o, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? (Object) false : m.getName().equals("asBinder") ? new Binder() : null));
		// Only contacts 1 and 2 remain, so the grid shows 张三 and 李四.
		Dialog d = openContacts();
		assertEquals(2, ((GridView) d.findViewById(R.id.contacts)).getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertEquals(new String[] {"张三", "李四"}[i], ((TextView) item(d, i).findViewById(R.id.list_name)).getText().toString());
		item(d, 0).findViewById(R.id.list_select).performClick();
		item(d, 1).findViewById(R.id.list_select).performClick();
		d.findViewById(R.id.sendsms_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation is formatted with 2, the number of contacts chosen, and 10.
		assertEquals(app.getString(R.string.send_sms_dialog_msg, 2, 10), shadowOf(ask).getMessage().toString());
		tap(ask, AlertDialog.BUTTON_POSITIVE);

		// The message is send_sms_content with these arguments, including the player name from
		// setUp, followed by SdkProxy's download address.
		String text = app.getString(R.string.send_sms_content, "MHSJ", "小明", 3, 3) + "http://127.0.0.1:8976/files/mhsj.apk";
		List<String> sent = new ArrayList<String>();
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
			assertEquals(Uri.parse("content://sms"), s.getUri());
			assertEquals(2, (int) s.getContentValues().getAsInteger("type"));
			sent.add(s.getContentValues().getAsString("address") + " " + s.getContentValues().getAsString("body"));
		}
		// Contact 2's two numbers each get a message, so two contacts give three messages.
		assertEquals(Arrays.asList("13800000001 " + text, "13800000002 " + text, "13900000002 " + text), sent);
		assertEquals("13900000002", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// sms_record grows from the seeded entry to three, one more for each contact invited.
		assertEquals(3, app.getSharedPreferences("sms_record", Context.MODE_PRIVATE).getAll().size());
		// The native side is told the number of contacts, 2, not the number of messages, 3.
		assertEquals(Arrays.asList("nativeSendSMS 2"), GameLibrary.calls);
		assertFalse(ask.isShowing() || d.isShowing());
	}

	@Test
	public void sendNeedsAChoiceAndASim() {
		Dialog d = openContacts();
		// With nothing checked, send shows neither a prompt nor a toast.
		d.findViewById(R.id.sendsms_btn).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		d.dismiss();
		// With the SIM absent, a checked contact gets only the sim_card_not_exist toast, with no
		// prompt and no native call.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		d = openContacts();
		item(d, 0).findViewById(R.id.list_select).performClick();
		d.findViewById(R.id.sendsms_btn).performClick();
		assertEquals(app.getString(R.string.sim_card_not_exist), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(GameLibrary.calls.isEmpty());
	}

	@Test
	public void showsTheAnnouncementInItsWebView() {
		fromGame(GameActivity.kOpenAnnouncement, 0, "http://127.0.0.1:8976/notice");
		Dialog d = ShadowDialog.getLatestDialog();
		WebView web = (WebView) d.findViewById(R.id.announcement_web);
		assertEquals("http://127.0.0.1:8976/notice", shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrlLoading returning true and loading the link means links open inside the
		// same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8976/more"));
		assertEquals("http://127.0.0.1:8976/more", shadowOf(web).getLastLoadedUrl());
		d.findViewById(R.id.announcement_close_btn).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void updatePromptUpdatesNowByRestarting() {
		// An arg1 of 0 makes the update optional: the negative button is visible and the dialog
		// cannot be canceled. Pressing the positive button sets both package types to 0, restarts
		// MainActivity and ends the app.
		fromGame(GameActivity.kUpdateIncremental, 0, null);
		AlertDialog d = alert(R.string.update_main_resouce);
		assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
		ends(() -> tap(d, AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, PkgPreferences.getInstance().getPkgType());
		assertEquals(0, app.getSharedPreferences("pkg_preferences", Context.MODE_PRIVATE).getInt("PKG_TYPE_UPDATE", -1));
		assertRestarted();
	}

	@Test
	public void updatePromptWhenRequiredOrAlreadyUpdated() {
		// An arg1 of 1 hides the negative button. Once the package type is 0, the already-updated
		// message shows instead.
		fromGame(GameActivity.kUpdateIncremental, 1, null);
		assertEquals(View.GONE, alert(R.string.update_main_resouce).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		PkgPreferences.getInstance().setPkgType(0);
		fromGame(GameActivity.kUpdateIncremental, 1, null);
		alert(R.string.update_main_resouce_already_update);
	}

	@Test
	public void backWithoutRoleAsksThenEnds() {
		// onKeyDown returning true means the activity consumes the back key. With no role, it asks
		// before reporting onExitGame and ending the app.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		final AlertDialog d = alert(R.string.exit_game);
		ends(() -> tap(d, AlertDialog.BUTTON_POSITIVE));
		assertTrue(PlatformSdk.calls.contains("onExitGame"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void backWithRoleEndsThroughTheExitPanel() {
		GameInfo.setUid("42");
		// With a role, back goes straight to nativeExitGame and shows no dialog. The exit comes
		// when the looper next runs.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("nativeExitGame"), GameLibrary.calls);
		ends(ShadowLooper::idleMainLooper);
		assertTrue(PlatformSdk.calls.contains("onExitGame"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void gameCallsReachThePlatform() {
		// The expected order shows that charge, openUserCenter and prepareForRelogin reach the
		// platform only when the main looper runs, after the activity result. The five role calls
		// go straight through.
		SdkProxy p = SdkProxy.getInstance();
		PlatformSdk.calls.clear();
		p.charge(6);
		p.openUserCenter();
		p.prepareForRelogin();
		p.onLoginToGame(203, "42");
		p.onCreateRole();
		p.onUpdateLevel(10);
		p.onUpdateNickName("小明");
		p.onRechargeReceive();
		assertEquals("http://127.0.0.1:8976/files/mhsj.apk", p.getDownloadAddress());
		Intent pick = new Intent("pick");
		game.startActivityForResult(pick, 5);
		// The result reaches the platform as handleActivityResult with request 5 and RESULT_OK,
		// which is -1.
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Each lifecycle step is forwarded to the platform in the order it happens.
		controller.pause().stop().restart().resume().destroy();
		assertEquals(Arrays.asList("onLoginToGame 203 42", "onCreateRole", "onUpdateLevel 10", "onUpdateNickName 小明", "onRechargeReceive",
				"handleActivityResult 5 -1", "charge 6: unpaid", "openUserCenter", "prepareForRelogin",
				"onPause", "onStop", "onRestart", "onStart", "onResume", "onDestroy"), PlatformSdk.calls);
	}
}
