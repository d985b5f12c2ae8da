/*
 * Drives MainActivity under Robolectric against a StubServer that serves a per-test copy of
 * ../stubs/data, checking the launcher's path from splash through version, resource and network
 * checks to the start of GameActivity. Each test calls start to build the activity, optionally
 * with extra assets added to its AssetManager, then waits on the real server thread with pump,
 * which sleeps and idles the main looper until a condition holds. Dialogs are matched by message
 * or title, loading texts are recorded as they change, and the launcher's SharedPreferences are
 * preloaded or read back to set up or confirm the stored resource state.
 */
package com.dalralor.mhsj;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalralor.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.GameLibrary;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds the copied stub data and any asset zips built by start; JUnit deletes it after each
	 * test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Receives everything the stub server prints, so tests can wait for lines such as statistics
	 * events or crash reports to appear in it.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * Every value the loading text takes after start attaches its watcher, kept for the whole
	 * test, so progress lines can be checked after the flow has moved on.
	 */
	private final List<String> texts = new ArrayList<>();
	private File data;
	private StubServer s;
	private MainActivity a;
	/**
	 * The dialog last returned by dialog, so that the next wait needs a different dialog object
	 * even when the same message comes up again.
	 */
	private AlertDialog last;
	/**
	 * Set only when start adds assets; tearDown hands apks back to it so the added zip does not
	 * stay on the asset path.
	 */
	private AssetManager am;
	private ApkAssets[] apks;

	@Before
	public void setUp() throws Exception {
		// Installed before anything runs; tests that end the app expect ExitTrap.Exit to be thrown
		// out of the click that ends it.
		ExitTrap.install();
		GameLibrary.calls.clear();
		// The server is given a temporary copy, so tests may add or delete its files
		// (res/extra.txt, meta.xml) without touching the shared stub data.
		copy(new File("../stubs/data"), data = tmp.newFolder());
		s = new StubServer(data, new PrintStream(log, true));
	}

	@After
	public void tearDown() {
		s.stop();
		if (am != null) am.setApkAssets(apks, true);
	}

	/**
	 * Recursive copy: a folder is created and each child copied under the same name; a file is
	 * copied byte for byte and fails if the target already exists.
	 */
	private static void copy(File f, File to) throws Exception {
		if (f.isDirectory()) {
			to.mkdirs();
			for (File c : f.listFiles()) copy(c, new File(to, c.getName()));
		} else Files.copy(f.toPath(), to.toPath());
	}

	/**
	 * The same preferences file the activity uses, read and written directly so tests can seed
	 * ASSETS_MD5, DOWNLOADED and check OBB_VERSION.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
	}

	/**
	 * The checksum of the zip the server would build from its current data, the value the app is
	 * expected to store after a full download.
	 */
	private String md5() throws Exception {
		return StubServer.md5(s.resourceZip());
	}

	/** Starts the launcher, with the given asset files (name, bytes, ...) in its package. */
	private void start(Object... assets) throws Exception {
		// The controller is built first but set up only after the asset path is changed, so the
		// activity sees the added assets from its very first lifecycle call.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		if (assets.length > 0) {
			File apk = tmp.newFile();
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
				// assets holds name and bytes pairs, hence the step of two; for example
				// ("mhsj_res.zip", zip, "mhsj_res.md5", md5) writes two entries under assets/.
				for (int i = 0; i < assets.length; i += 2) {
					z.putNextEntry(new ZipEntry("assets/" + assets[i]));
					z.write((byte[]) assets[i + 1]);
				}
			}
			am = c.get().getAssets();
			// The original asset list is saved before the temporary zip is added, for tearDown to
			// restore.
			apks = am.getApkAssets();
			am.addAssetPath(apk.getPath());
		}
		// The watcher is attached after setup, so a text set during setup itself is not recorded
		// in texts.
		a = c.setup().get();
		((TextView) a.findViewById(R.id.textview_loading_content)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence t, int i, int j, int k) {}
			public void onTextChanged(CharSequence t, int i, int j, int k) {}
			public void afterTextChanged(Editable e) { texts.add(e.toString()); }
		});
	}

	private void splashEnds() {
		View splash = a.findViewById(R.id.splashview_main);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Advances the main looper's clock by two seconds, after which the splash view must be
		// hidden.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, splash.getVisibility());
	}

	/**
	 * Polls up to 400 rounds of 25 ms, about ten seconds, failing with an assertion once the count
	 * runs out; each round also runs the main looper's pending work.
	 */
	private static void pump(BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 400);
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for a new dialog with this message or title. */
	private AlertDialog dialog(int res) throws Exception {
		String t = a.getString(res);
		pump(() -> {
			// The latest dialog counts only if it is new, still showing and carries the wanted
			// text; concatenating with "" turns a null message or title into text so equals never
			// sees null.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != last && d.isShowing()
					&& (t.equals("" + shadowOf(d).getMessage()) || t.equals("" + shadowOf(d).getTitle()));
		});
		return last = ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() throws Exception {
		// One-element array lets the lambda hand the intent out; getNextStartedActivity removes
		// the intent it returns, so each call sees the next one.
		Intent[] i = new Intent[1];
		pump(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	private void game(String init) throws Exception {
		assertEquals(GameActivity.class.getName(), started().getComponent().getClassName());
		// init is the flag the launcher hands to the native package init: these tests expect
		// "true" after an incremental update and "false" otherwise.
		assertTrue(GameLibrary.calls.contains("nativeInitPackage " + init));
	}

	private void resourcesIn() {
		for (String f : new String[] { "config.txt", "scene1.txt" })
			assertTrue(f, new File(FileUtil.getResourceDir(), f).isFile());
	}

	private void shown(int res, String more) {
		assertTrue(texts.toString(), texts.contains(a.getString(res) + more));
	}

	@Test
	public void firstStartDownloadsResourcesAndOpensGame() throws Exception {
		start();
		splashEnds();
		// The update check is announced by toast while the splash is already gone.
		assertEquals(a.getString(R.string.check_update), ShadowToast.getTextOfLatestToast());
		click(dialog(R.string.download_res_dialog_msg), BUTTON_POSITIVE);
		game("false");
		// Progress lines are the resource string followed by figures, e.g. downloading_res plus
		// "0M / 0M  100.00%" for a download finished to completion.
		shown(R.string.downloading_res, "0M / 0M  100.00%");
		shown(R.string.checking_res, "100.00%");
		shown(R.string.unziping_package, "");
		shown(R.string.building_package, "");
		resourcesIn();
		// The downloaded zip must be gone once its contents are unpacked into the resource folder.
		assertFalse(new File(FileUtil.getResourceDir(), "mhsj_res.zip").exists());
		assertEquals(md5(), prefs().getString("ASSETS_MD5", ""));
		// Waits for statistics events of types 1, 2 and 3 to reach the server log, in that order
		// of checking.
		for (int i = 1; i <= 3; i++) {
			String event = "statistics {type=" + i + ",";
			pump(() -> log.toString().contains(event));
		}
	}

	@Test
	public void zipWithOtherMd5FailsVerificationAndIsDownloadedAgain() throws Exception {
		start();
		splashEnds();
		AlertDialog d = dialog(R.string.download_res_dialog_msg);
		// The server's data is changed after the download prompt appears but before it is
		// accepted, and the test expects verify_failed followed by a fresh download prompt.
		Files.write(new File(data, "res/extra.txt").toPath(), "x".getBytes());
		click(d, BUTTON_POSITIVE);
		click(dialog(R.string.verify_failed), BUTTON_POSITIVE);
		assertFalse(new File(FileUtil.getResourceDir(), "mhsj_res.zip").exists());
		dialog(R.string.download_res_dialog_msg);
	}

	@Test
	public void newVersionCancelEndsAppConfirmInstallsApk() throws Exception {
		// Makes the server report a version above the app's, so start ends in the new-version
		// dialog.
		s.version = 2;
		start();
		splashEnds();
		AlertDialog d = dialog(R.string.new_version_title);
		assertThrows(ExitTrap.Exit.class, () -> click(d, BUTTON_NEGATIVE));
		start();
		splashEnds();
		AlertDialog d2 = dialog(R.string.new_version_title);
		// pump never finishes on its own here; the test expects the Exit after the apk download to
		// end it before the 400-round limit.
		assertThrows(ExitTrap.Exit.class, () -> {
			click(d2, BUTTON_POSITIVE);
			pump(() -> false);
		});
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.update_apk), "" + shadowOf(progress).getTitle());
		assertEquals(100, ((android.app.ProgressDialog) progress).getProgress());
		assertFalse(progress.isShowing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", i.getType());
		// The install intent must point at a file whose checksum equals the server's mhsj.apk.
		assertEquals(StubServer.md5(Files.readAllBytes(new File(data, "mhsj.apk").toPath())),
				FileUtil.md5DigestOf(i.getData().getPath(), null));
	}

	@Test
	public void laterStartSameMd5OpensGameChangedMd5UpdatesIncrementally() throws Exception {
		// A stored checksum equal to the server's and DOWNLOADED set mean the first start goes to
		// the game with no dialog; replacing the checksum with "old" then forces the incremental
		// update path.
		prefs().edit().putString("ASSETS_MD5", md5()).putBoolean("DOWNLOADED", true).commit();
		start();
		splashEnds();
		game("false");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		prefs().edit().putString("ASSETS_MD5", "old").commit();
		start();
		splashEnds();
		game("true");
		assertTrue(new File(FileUtil.getResourceDir(), "meta.xml").isFile());
		// Incremental progress reads progress_1, the part count, progress_2 and the size, e.g.
		// "4/4" and "32KB" for the stub data.
		shown(R.string.incremental_update_progress_1, "4/4" + a.getString(R.string.incremental_update_progress_2) + "32KB");
		shown(R.string.incremental_update_end, "32KB");
		assertEquals(md5(), prefs().getString("ASSETS_MD5", ""));
	}

	@Test
	public void bigPackageUnzipsItsResources() throws Exception {
		byte[] zip = s.resourceZip();
		// Packs the resource zip and its checksum into the app's assets, so the launcher unpacks
		// them instead of downloading.
		start("mhsj_res.zip", zip, "mhsj_res.md5", md5().getBytes());
		splashEnds();
		game("false");
		shown(R.string.game_init, "");
		resourcesIn();
		assertTrue(prefs().getBoolean("DOWNLOADED", false));
	}

	@Test
	public void obbPackageChecksAndUnzipsObbFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.dalralor.mhsj/main.1.com.dalralor.mhsj.obb");
		obb.getParentFile().mkdirs();
		Files.write(obb.toPath(), s.resourceZip());
		// A one-byte file beside the obb; the test still expects OBB_VERSION to be 1, the version
		// in the main obb's name.
		Files.write(new File(obb.getParentFile(), "main.2.part").toPath(), new byte[1]);
		start("mhsj_res_obb.md5", md5().getBytes());
		splashEnds();
		game("false");
		shown(R.string.checking_res, "100.00%");
		resourcesIn();
		assertEquals(1, prefs().getInt("OBB_VERSION", 0));
	}

	@Test
	public void wifiSendsCrashReportsNoNetworkAsksForSettings() throws Exception {
		File crash = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash/c1.txt");
		crash.getParentFile().mkdirs();
		Files.write(crash.toPath(), "boom".getBytes());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported connected, and the test waits for the crash file to be removed once
		// its report reaches the server log.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		start();
		pump(() -> !crash.exists());
		assertTrue(log.toString().contains("crash report c1.txt:\nboom"));
		// With no active network the second start, which has no splash wait, must ask to open the
		// wireless settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		click(dialog(R.string.setting_network), BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
	}

	@Test
	public void unreachableResourceAnswerRetriesOrGoesOn() throws Exception {
		// With the server stopped, the resource query fails; positive retries and shows the same
		// dialog again, negative goes on to the game.
		s.stop();
		start();
		splashEnds();
		click(dialog(R.string.get_assets_failed), BUTTON_POSITIVE);
		click(dialog(R.string.get_assets_failed), BUTTON_NEGATIVE);
		game("false");
	}

	@Test
	public void failedDownloadAsksAgain() throws Exception {
		start();
		splashEnds();
		AlertDialog d = dialog(R.string.download_res_dialog_msg);
		// Stopping the server after the prompt makes the download itself fail, which the test
		// expects to lead to the download error and then back to the resource query failure.
		s.stop();
		click(d, BUTTON_POSITIVE);
		click(dialog(R.string.notify_download_error), BUTTON_POSITIVE);
		dialog(R.string.get_assets_failed);
	}

	@Test
	public void failedMetaXmlGoesOnWithoutUpdate() throws Exception {
		prefs().edit().putString("ASSETS_MD5", "old").putBoolean("DOWNLOADED", true).commit();
		// Without meta.xml the incremental update cannot begin; declining the failure dialog still
		// opens the game with "false".
		new File(data, "meta.xml").delete();
		start();
		splashEnds();
		click(dialog(R.string.get_metaxml_failed), BUTTON_NEGATIVE);
		game("false");
	}

	@Test
	public void backAsksExitGame() throws Exception {
		start();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = dialog(R.string.exit_game);
		click(d, BUTTON_NEGATIVE);
		// Declining must close the dialog and leave the activity running; the second Back and
		// positive tap end the app.
		assertFalse(d.isShowing() || a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertThrows(ExitTrap.Exit.class, () -> click(dialog(R.string.exit_game), BUTTON_POSITIVE));
	}
}
