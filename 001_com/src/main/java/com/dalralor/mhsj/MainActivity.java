/*
 * Gets the game's resource files onto the device and then hands control to GameActivity. onCreate
 * sets up the views, the stored preferences and the SDK, and shows a splash that ends in
 * onSplashEnd. From there the code either unzips a resource zip bundled in assets, verifies and
 * unzips an expansion obb file, or asks the SDK to check the app version. Version results, SDK
 * init and build/update/defrag progress all arrive as messages on LocalHandler, whose
 * kResourcePackageDone case opens GameActivity. After a version check passes, onVersionCheckOk
 * fetches key=value resource info and compares asset md5 strings kept in SharedPreferences to
 * choose no download, a full zip download that is verified and unzipped, or a meta.xml download
 * followed by a native incremental update.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalralor.database.PkgPreferences;
import com.dalralor.logger.Logger;
import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;
import com.dalralor.utils.ScaleUtil;
import com.dalralor.views.ImagesPlayView;
import com.dalralor.views.ProgressView;
import com.dalralor.views.SplashView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;

public class MainActivity extends Activity implements SplashView.SplashViewListener {
	private final Logger logger = Logger.getLogger(MainActivity.class);

	/**
	 * Message what codes for package building; for kBuildPackageProgress, arg1 and arg2 are a
	 * done/total pair that LocalHandler turns into a 0-100 bar value.
	 */
	private static final int kBuildPackageStart = 1000;
	private static final int kBuildPackageProgress = 1001;
	private static final int kBuildPackageEnd = 1002;

	/**
	 * Incremental update codes; kIncrementalUpdateDownloaded carries a byte count in arg1 that is
	 * added into LocalHandler.mDownloaded for the KB figure shown.
	 */
	private static final int kIncrementalUpdateStart = 1010;
	private static final int kIncrementalUpdateProgress = 1011;
	private static final int kIncrementalUpdateDownloaded = 1012;
	private static final int kIncrementalUpdateEnd = 1013;
	
	/**
	 * Defrag codes; kDefragProgress carries a value in arg1 that is put on the 0-100 bar as it is.
	 */
	private static final int kDefragStart = 1020;
	private static final int kDefragProgress = 1021;
	private static final int kDefragEnd = 1022;	

	private static final int kResourcePackageDone = 1030;
	/**
	 * One name serves both as the asset bundled in big packages and as the downloaded file inside
	 * FileUtil.getResourceDir(), so both install paths unzip the same name.
	 */
	private static final String FILE_NAME = "mhsj_res.zip";
	/**
	 * Preference keys: the md5 of the installed resources, whether a zip was extracted, and the
	 * app version code recorded when resources were last extracted.
	 */
	private static final String ASSETS_MD5_KEY = "ASSETS_MD5";
	private static final String DOWNLOADED_KEY = "DOWNLOADED";
	private static final String OBB_KEY = "OBB_VERSION";
	private static final String SUB_PKG_KEY = "SUB_PKG_KEY";
	/**
	 * Joined between the external storage root and the package name, giving
	 * <root>/Android/obb/<package> as the folder searched for obb files.
	 */
	private static final String EXP_PATH = "/Android/obb/";	

	/**
	 * Each pair is indexed by mCurrentPkgType, so type 0 reads "assets_md5", "meta" and
	 * "assets_url" from the server info, and type 1 reads the "_2" keys.
	 */
	private static final String kAssetMd5[] = { "assets_md5", "assets_md5_2" };
	private static final String kMetaUrl[] = { "meta", "meta_2" };
	private static final String kAssetUrl[] = { "assets_url", "assets_url_2" };

	/**
	 * Static so the static LocalHandler can index kAssetMd5 with it; onCreate sets it from
	 * PkgPreferences, and the obb path in onSplashEnd forces it to 0.
	 */
	private static int mCurrentPkgType;

	private TextView mLoadTextView;
	private ProgressBar mLoadResProgressBar;
	private FrameLayout mBackLayout;

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
	 * activity reachable. It is created in onCreate on the main thread, so its cases may update
	 * views.
	 */
	private static class LocalHandler extends Handler {
		private WeakReference<MainActivity> self;
		/**
		 * Running byte total for the current incremental update; kIncrementalUpdateStart resets it
		 * and each kIncrementalUpdateDownloaded adds to it.
		 */
		private int mDownloaded;

		LocalHandler(MainActivity activity) {
			self = new WeakReference<MainActivity>(activity);
		}

		public void handleMessage(Message msg) {
			MainActivity thiz = self.get();
			switch (msg.what) {
			case Sdk.kCheckVersion:
				thiz.logger.debug("check version done");
				// A newer app version ends the whole process; any other result goes on to the
				// resource info fetch in onVersionCheckOk.
				if (msg.arg1 == Sdk.kNewVersionAvailable) {
					thiz.logger.debug("new version available");
					thiz.finish();
					System.exit(0);
				} else {
					thiz.onVersionCheckOk();
				}
				break;
			// build package
			case kBuildPackageStart:
				thiz.setImageLayoutVisible();
				thiz.logger.debug("build package started ...");
				thiz.mLoadTextView.setText(R.string.building_package);
				break;
			case kBuildPackageProgress:
				thiz.logger.debug("build package progress " + msg.arg1 + "/"
						+ msg.arg2);
				// Multiplies before dividing so integer math keeps the fraction; arg1=3, arg2=12
				// gives 300/12 = 25.
				thiz.mLoadResProgressBar.setProgress(100 * msg.arg1 / msg.arg2);
				break;
			case kBuildPackageEnd:
				thiz.logger.debug("build package done.");
				thiz.mLoadResProgressBar.setProgress(100);
				break;
			// incremental update
			case kIncrementalUpdateStart:
				thiz.logger.debug("incremental update started ...");
				thiz.setImageLayoutVisible();
				mDownloaded = 0;
				thiz.mLoadTextView.setText(R.string.incremental_update_start);
				thiz.mLoadResProgressBar.setProgress(0);
				break;
			case kIncrementalUpdateProgress:
				thiz.logger.debug("incremental update progress: " + msg.arg1
						+ "/" + msg.arg2 + " downloaded: " + mDownloaded / 1024
						+ "KB");
				// Shows the file counter and the downloaded size in KB; for example mDownloaded =
				// 2560000 prints 2500KB.
				thiz.mLoadTextView.setText(thiz.getResources().getString(
						R.string.incremental_update_progress_1)
						+ msg.arg1
						+ "/"
						+ msg.arg2
						+ thiz.getResources().getString(
								R.string.incremental_update_progress_2)
						+ mDownloaded / 1024 + "KB");
				thiz.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
				break;
			case kIncrementalUpdateDownloaded:
				thiz.logger.debug("incremental update downloaded: " + msg.arg1);
				mDownloaded += msg.arg1;
				break;
			case kIncrementalUpdateEnd:
				thiz.logger.debug("incremental update done.");
				// Saving the remote md5 here makes the next launch's onGetResourceVersion find
				// matching md5 strings and skip the update.
				thiz.logger.debug("set assets md5 = " + thiz.mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
				thiz.setAssetsMd5(thiz.mResourceInfo.get(
						kAssetMd5[mCurrentPkgType]));
				thiz.mLoadResProgressBar.setProgress(100);
				thiz.mLoadTextView.setText(thiz.getResources().getString(
						R.string.incremental_update_end)
						+ mDownloaded / 1024 + "KB");
				break;
			case kDefragStart:
				thiz.setImageLayoutVisible();
				thiz.logger.debug("defrag started ...");
				thiz.mLoadResProgressBar.setProgress(0);
				thiz.mLoadTextView.setText(R.string.defrag_start);
				break;
			case kDefragProgress:
				thiz.logger.debug("defrag progress: " + msg.arg1);
				thiz.mLoadResProgressBar.setProgress(msg.arg1);
				break;
			case kDefragEnd:
				thiz.logger.debug("defrag done.");
				thiz.mLoadResProgressBar.setProgress(100);
				break;
			case kResourcePackageDone:
				thiz.logger.debug("package prepared, jump to game activity now");
				thiz.jumpToGameActivity();
				break;

			// initViews calls setContentView again, so every view field is rebound to a fresh
			// layout and earlier progress text is lost.
			case Sdk.kInitFinished:
				thiz.initViews();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Key/value pairs parsed from the resource info reply, plus the kAssetMd5 slot that onCreate
	 * and onObbAssetsVerified seed with a local md5 before any reply arrives.
	 */
	private HashMap<String, String> mResourceInfo;

	private Handler mHandler;

	private SplashView mSplashView;

	/**
	 * Two-decimal percent format; for example 42.5 prints as "42.50".
	 */
	private DecimalFormat mPercentDF;

	private ProgressView mProgressView;

	private ImagesPlayView mImagesPlayView;

	private FrameLayout mBottomLayout;

	/**
	 * Returns "" when no md5 was ever stored; onCreate reads that case as nothing installed yet.
	 */
	private String getAssetsMd5() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		String md5 = pref.getString(ASSETS_MD5_KEY, "");
		return md5;
	}

	/**
	 * commit writes synchronously, so the value is on disk before the next step reads it back.
	 */
	private void setAssetsMd5(String md5) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(ASSETS_MD5_KEY, md5);
		edit.commit();
	}

	/**
	 * False until onResourceExtracted records a successful unzip.
	 */
	private boolean isResourceExtracted() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		return pref.getBoolean(DOWNLOADED_KEY, false);
	}

	private void setResourceExtracted(boolean extracted) {
		logger.debug("setResourceExtracted : " + extracted);
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(DOWNLOADED_KEY, extracted);
		edit.commit();

	}

	/**
	 * 0 until an extraction stores the current version code; onSplashEnd compares this with
	 * GameInfo.getVersionCode() to decide whether the obb needs unpacking again.
	 */
	private int getObbResourceExtractedVersion() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		return pref.getInt(OBB_KEY, 0);
	}

	private void setObbResourceExtractedVersion(int version) {
		logger.debug("setObbResourceExtracted : " + version);
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(OBB_KEY, version);
		edit.commit();
	}

	/**
	 * Detects a big package by trying to open the bundled zip in assets; any IOException means it
	 * is absent.
	 */
	private boolean isBigPackage() {
		try {
			InputStream is = getAssets().open(FILE_NAME);
			is.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	/**
	 * An obb package is marked by an md5 file in assets rather than by the obb itself.
	 */
	private boolean isObbPackage() {
		try {
			InputStream is = getAssets().open("mhsj_res_obb.md5");
			is.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when external storage is not mounted, the obb folder is missing, or no main
	 * file version above 0 is found. With version 12 and package p, the result is
	 * <root>/Android/obb/p/main.12.p.obb.
	 */
	private String getFullPathOfObbFile() {
		String packageName = this.getPackageName();
		String strMainPath = null;	
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH
					+ packageName);
			if (expPath.exists()) {
				int lastVersion = getLastExistObbFileMainVersion(expPath
						.getAbsolutePath());
				if (lastVersion > 0) {
					strMainPath = expPath + File.separator
							+ "main." + lastVersion + "." + packageName
							+ ".obb";					
				}
			}
		}		
		return strMainPath;
	}
	
	/**
	 * Returns "" for packages without a bundled zip. A read shorter than 32 bytes also yields "".
	 */
	private String getAssetsMd5InPackage() {
		String s = "";
		if (isBigPackage()) {
			try (InputStream is = getAssets().open("mhsj_res.md5")) {
				byte[] buffer = new byte[64];
				if (is.read(buffer) < 32) {
					return s;
				} else {
					// The 64-byte buffer is decoded whole; trim removes the trailing zero
					// characters and whitespace left by a shorter file.
					String md5 = new String(buffer);
					s = md5.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	private String getDownloadedFilePath() {
		return FileUtil.getResourceDir() + "/" + FILE_NAME;
	}

	/**
	 * Records the version, the extracted flag and the md5 as installed. Bundled and obb packages
	 * still go through the SDK version check. A downloaded zip is deleted and native preparation
	 * starts at once.
	 */
	private void onResourceExtracted() {
		setObbResourceExtractedVersion(GameInfo.getVersionCode());
		setResourceExtracted(true);
		setAssetsMd5(mResourceInfo.get(kAssetMd5[mCurrentPkgType]));		
		if (isBigPackage() || isObbPackage()) {
			SdkProxy.getInstance().checkVersion(mHandler);
		} else {
			new File(getDownloadedFilePath()).delete();
			prepareResourcePackage(false);
		}

	}

	/**
	 * Runs the JNI package setup on a new thread so the UI thread stays free; incrementalUpdate is
	 * true only after a fresh meta.xml was saved.
	 */
	private void prepareResourcePackage(final boolean incrementalUpdate) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d("cocos2d-x",
						"will call nativeInitPackage, incrementalUpdate = "
								+ incrementalUpdate);
				JniHelp.nativeInitPackage(incrementalUpdate);
			}
		}).start();
	}

	private void onInstallFailed() {
		fatalError(R.string.install_fatal_error);
	}

	/**
	 * Verifies the downloaded zip against the remote md5 for the current package type before
	 * anything is unzipped.
	 */
	private void onDownloadAssetCompleted() {
		logger.debug("download completed, mResMD5 = " + mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
		new VerifyMd5sumTask().execute(getDownloadedFilePath(),
				mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
	}

	/**
	 * Confirm restarts from the resource info fetch, which downloads again; cancel ends the
	 * process.
	 */
	private void onDownloadAssetFailed() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.notify_download_error)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								onVersionCheckOk();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								System.exit(0);
							}
						}).show();

	}

	/**
	 * The package type is persisted only once the zip matches its md5, so a failed download leaves
	 * the stored type unchanged.
	 */
	private void onAssetsVerified() {
		PkgPreferences.getInstance().setPkgType(mCurrentPkgType);
		logger.debug("zip verified, start to unzip");
		new UnzipPackageTask().execute(getDownloadedFilePath());
	}

	private void onAssetsVerifyFailed() {
		new AlertDialog.Builder(this).setMessage(R.string.verify_failed)
				.setPositiveButton(R.string.confirm, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The bad zip is deleted before the retry so the next download starts from
						// an empty file.
						new File(getDownloadedFilePath()).delete();
						onVersionCheckOk();
					}
				}).setNegativeButton(R.string.exit, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
						System.exit(0);
					}
				}).show();
	}

	/**
	 * Loads the native library and passes it paths and handlers before any JNI call. Retries come
	 * back through here, and System.loadLibrary ignores repeat loads of the same library.
	 */
	public void onVersionCheckOk() {
		loadSoAndInit();
		showProgress(R.string.check_update);						
		NetUtil.asyncHttpGet(SdkProxy.getInstance().getResourceUrl(),
				new NetUtil.HttpGetResultListener() {

					@Override
					public void onResult(String result) {
						// A null result means the fetch failed: confirm retries, while cancel or
						// dismissing the dialog goes on with the resources already present.
						if (result == null) {
							new AlertDialog.Builder(MainActivity.this).setMessage(
									R.string.get_assets_failed).setPositiveButton(
									R.string.confirm, new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											onVersionCheckOk();
										}
									}).setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											prepareResourcePackage(false);
										}
									}).setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											prepareResourcePackage(false);
										}
									}).show();
						} else {
							parseResourceVersion(result);
							onGetResourceVersion();
						}
					}
				});
	}

	/**
	 * Splits "k1=v1&k2=v2" on '&' and then '=', trimming both sides; "assets_md5 = abc & meta=u"
	 * stores assets_md5→abc and meta→u.
	 */
	private void parseResourceVersion(String result) {
		String[] ss = result.split("&");
		for (String s : ss) {
			String[] kv = s.split("=");
			mResourceInfo.put(kv[0].trim(), kv[1].trim());
		}
	}

	protected void onGetResourceVersion() {
		logger.debug("local asset md5 = "+ getAssetsMd5() + " remote = " + mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
		// Equal md5 strings mean the installed resources are current, so native preparation starts
		// without an incremental update.
		if (getAssetsMd5().equals(mResourceInfo.get(kAssetMd5[mCurrentPkgType]))) {

			prepareResourcePackage(false);

		} else if (!isBigPackage() && !isResourceExtracted() && getObbResourceExtractedVersion() <= 0) {
			// not big package, download assets, then verify & prepare
			new AlertDialog.Builder(this).setMessage(R.string.download_res_dialog_msg).setPositiveButton(
					R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								new DownloadResourceTask().execute(new URL(
										mResourceInfo.get(kAssetUrl[mCurrentPkgType])));
							} catch (MalformedURLException e) {
								fatalError(R.string.download_fatal_error);
							}
						}

					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							System.exit(0);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					logger.debug("on cancel");
					finish();
					System.exit(0);
				}
			}).show();

		} else {
			// downloaded, but maybe need to download some file due to version
			// fragment, incremental update
			URL url;
			try {
				// A malformed meta URL is fatal, because the incremental path has no other source.
				url = new URL(mResourceInfo.get(kMetaUrl[mCurrentPkgType]));
			} catch (MalformedURLException e) {
				logger.debug("meta.xml url is not valid");
				fatalError(R.string.update_fatal_error);
				return;
			}
			new DownloadMetaXmlTask().execute(url);
		}
	}

	/**
	 * Modal error whose only button ends the activity and the process.
	 */
	private void fatalError(int stringRes) {
		new AlertDialog.Builder(this).setMessage(stringRes).setPositiveButton(
				R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
						System.exit(0);
					}
				}).show();
	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("MainActivity.onCreate");		
		setContentView(R.layout.act_main);
		logger.debug("MainActivity setContentView done");
		// Views are bound first because checkNetwork and later steps may show progress on them.
		initViews();
		PkgPreferences.getInstance().init(getApplicationContext());
		mPercentDF = new DecimalFormat("#0.00");
		ScaleUtil.getInstance().init(this);		
		mHandler = new LocalHandler(this);
		mResourceInfo = new HashMap<String, String>();
		// Must come before initPkgType, which reads the package manager through
		// GameInfo.getCurrentActivity().
		GameInfo.setCurrentActivity(this);

		
		logger.debug("before check network");
		checkNetwork();		
		logger.debug("after check network");		
		
		initPkgType();
		mCurrentPkgType = PkgPreferences.getInstance().getPkgType();
		// -1 means no type stored yet: with no installed md5 ("") the type becomes 1, otherwise 0,
		// and the choice is saved.
		if (-1 == mCurrentPkgType) {
			if (getAssetsMd5().equals("")) {
				mCurrentPkgType = 1;
			} else {
				mCurrentPkgType = 0;
			}
			PkgPreferences.getInstance().setPkgType(mCurrentPkgType);
		}

		
		
		logger.debug("----------oncreate,pkg type="+mCurrentPkgType);
		
		// Seeds the current md5 slot with the md5 of what is or will be installed locally, so
		// onResourceExtracted records the bundled zip's md5 after InstallTask finishes.
		if (isBigPackage()) {
			mResourceInfo.put(kAssetMd5[mCurrentPkgType],
					getAssetsMd5InPackage());
		} else {
			mResourceInfo.put(kAssetMd5[mCurrentPkgType], getAssetsMd5());
		}
		logger.debug("before sdk init");
		SdkProxy.init(mHandler);
		logger.debug("after sdk init");
		
		/* Statistics */
		DalralorMobileSdk.getInstance()
				.init(this);
		DalralorMobileSdk.getInstance().sendStatistics(1,
				String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "",
				String.valueOf(SdkProxy.getInstance().getPlatformId()));
		// Without a splash image the splash view is hidden and the flow goes straight to
		// onSplashEnd.
		Drawable drawable = FileUtil.getDrawableFromAsset(this, "splash.png");
		if (drawable != null) {
			mSplashView.setImageBackground(drawable);
			mSplashView.startSplash(this);
		} else {
			mSplashView.setVisibility(View.GONE);
			onSplashEnd();
		}
	}

	/**
	 * Reads pkg_type from the manifest meta-data with a default of 1. A value of 1 forces stored
	 * type 0, so onCreate then never takes the -1 branch.
	 */
	private void initPkgType() {
		ApplicationInfo appInfo = null;
		try {
			appInfo = GameInfo
					.getCurrentActivity()
					.getPackageManager()
					.getApplicationInfo(
							GameInfo.getCurrentActivity().getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int type = appInfo.metaData.getInt("pkg_type", 1);
		if (type == 1) {
			PkgPreferences.getInstance().setPkgType(0);
		}
		
	}

	/**
	 * Also called on kInitFinished. It rebuilds the layout, adds the animation view in code behind
	 * the loading content, and sets the bar max to 100 so every progress value is a percent.
	 */
	private void initViews() {
		setContentView(R.layout.act_main);
		mLoadTextView = (TextView) this
				.findViewById(R.id.textview_loading_content);
		mLoadResProgressBar = (ProgressBar) this
				.findViewById(R.id.update_progress_bar);
		mSplashView = (SplashView) this.findViewById(R.id.splashview_main);
		mBackLayout = (FrameLayout) this.findViewById(R.id.layout_back);
		mProgressView = (ProgressView) this
				.findViewById(R.id.progressview_main);

		mBottomLayout = (FrameLayout) this.findViewById(R.id.bottom_layout);

		mImagesPlayView = new ImagesPlayView(this);
		mImagesPlayView.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mImagesPlayView.setLayoutParams(params);
		mBackLayout.addView(mImagesPlayView);
		mProgressView.setText(R.string.message_start);

		mLoadResProgressBar.setMax(100);
		mLoadResProgressBar.setProgress(0);
		mLoadResProgressBar.setVisibility(View.GONE);
	}

	/**
	 * The library must be loaded before the JNI setters, and the handler given to JniHelp is the
	 * same LocalHandler that receives the progress codes above.
	 */
	private void loadSoAndInit() {
		System.loadLibrary("game");
		
		// 向NDK传递SDCARD路径
		JniHelp.nativeSetExternalResourcePath(FileUtil.callGetResourceDir());

		JniHelp.nativeSetServerListURL(SdkProxy.getInstance().getServerListUrl());

		JniHelp.setNotifyHandler(mHandler);
	}

	@Override
	protected void onStart() {
		logger.debug("MainActivity.onStart()");
		super.onStart();

	}

	/**
	 * params[0] is the file path and params[1] the expected md5; the check is an exact,
	 * case-sensitive string comparison.
	 */
	private class VerifyMd5sumTask extends AsyncTask<String, Long, Boolean> {

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			mLoadTextView.setText(R.string.check_res);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String actual = FileUtil.md5DigestOf(params[0],
					new FileUtil.ProgressListener() {

						@Override
						public void onProgressUpdate(long current, long total) {
							publishProgress(current, total);
						}
					});
			return actual.equals(params[1]);
		}

		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			// 512 of 2048 bytes gives 25.0, shown as "25.00%".
			float percent = 100 * current / (float) total;
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText(getResources().getString(R.string.checking_res)
					+ mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Hides the bar and text before the follow-up step; that step shows them again through
			// setImageLayoutVisible.
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				onAssetsVerified();
			} else {
				onAssetsVerifyFailed();
			}
		}
	}

	/**
	 * Unzips a stream into the resource dir through a 1 MB buffer; used for the zip bundled in
	 * assets.
	 */
	private class InstallTask extends AsyncTask<InputStream, Long, Boolean> {
		private long mStart;

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();			
			mStart = System.currentTimeMillis();
			mLoadTextView.setText(R.string.game_init);
			logger.debug("install begin ...");
		}

		@Override
		protected Boolean doInBackground(InputStream... streams) {
			try {
				InputStream is = new BufferedInputStream(streams[0],
						1024 * 1024);
				boolean result = FileUtil.unzipStreamTo(is,
						FileUtil.getResourceDir(),
						new FileUtil.ProgressListener() {

							@Override
							public void onProgressUpdate(long current,
									long total) {
								publishProgress(current, total);
							}
						});
				is.close();
				return result;
			} catch (IOException e) {
				return false;
			}
		}

		protected void onProgressUpdate(Long... progress) {
			// Long arithmetic: 300 of 1200 gives 30000/1200 = 25.
			mLoadResProgressBar.setProgress((int) (progress[0] * 100 / progress[1]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			logger.debug("install completed, "
					+ (System.currentTimeMillis() - mStart) + "ms");
			if (result) {
				onResourceExtracted();
			} else {
				onInstallFailed();
			}
		}
	}

	/**
	 * Unzips the downloaded zip from a file path, sends a statistics event before it starts, and
	 * sends another with the elapsed milliseconds when it ends.
	 */
	private class UnzipPackageTask extends AsyncTask<String, Long, Boolean> {
		private long mTime = 0;

		@Override
		protected void onPreExecute() {
			mTime = System.currentTimeMillis();
			logger.debug("unzip will begin");
			setImageLayoutVisible();
			mLoadTextView.setText(R.string.unziping_package);
			mLoadResProgressBar.setProgress(0);
			DalralorMobileSdk.getInstance().sendStatistics(2,
					String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(),
					"", String.valueOf(SdkProxy.getInstance().getPlatformId()));
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				logger.debug("unzip ...");
				InputStream is = new BufferedInputStream(new FileInputStream(
						new File(args[0])));
				boolean result = FileUtil.unzipStreamTo(is,
						FileUtil.getResourceDir(),
						new FileUtil.ProgressListener() {

							@Override
							public void onProgressUpdate(long current,
									long total) {
								publishProgress(current, total);
							}
						});
				is.close();
				logger.debug("unzip done.");
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		protected void onProgressUpdate(Long... progress) {
			mLoadResProgressBar.setProgress((int) (progress[0]  * 100 / progress[1] ));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			long duration = System.currentTimeMillis() - mTime;
			DalralorMobileSdk.getInstance()
					.sendStatistics(3,
							String.valueOf(GameInfo.GetServerId()),
							GameInfo.getUid(), String.valueOf(duration),
							String.valueOf(SdkProxy.getInstance()
									.getPlatformId()));
			if (result) {
				onResourceExtracted();
			} else {
				onInstallFailed();
			}
		}
	}

	/**
	 * Downloads into meta.xml.tmp so an existing meta.xml is replaced only after a download that
	 * reports success.
	 */
	private class DownloadMetaXmlTask extends AsyncTask<URL, Long, Boolean> {

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			logger.debug("start to download meta.xml ...");
			mLoadTextView.setText(R.string.downloading_metaxml);
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			URL url = urls[0];
			File toFile = new File(FileUtil.getResourceDir() + File.separator
					+ "meta.xml.tmp");

			boolean result = NetUtil.httpDownload(url, toFile,
					new NetUtil.HttpDownloadProgressListener() {

						@Override
						public void onProgressUpdate(long progress, long total) {
							publishProgress(progress, total);
						}
					});
			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			logger.debug("download progress " + current + "/" + total);
			float percent = 100 * current / (float) total;
			// A negative percent comes from an unknown total; the fallback gives one percent per
			// 10240 bytes, capped at 100, so 512000 bytes shows 50.
			if (percent < 0) {
				// total is unknown
				percent = (int) (current / 10240);
				if (percent > 100) {
					percent = 100;
				}
			}
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText(getResources().getString(
					R.string.downloading_metaxml)
					+ mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				File metaTmp = new File(FileUtil.getResourceDir()
						+ "/meta.xml.tmp");
				// The rename happens before the incremental build starts, which means that build
				// sees the new meta.xml.
				metaTmp.renameTo(new File(FileUtil.getResourceDir()
						+ "/meta.xml"));
				prepareResourcePackage(true);
			} else {
				new AlertDialog.Builder(MainActivity.this).setMessage(
						R.string.get_metaxml_failed).setPositiveButton(
						R.string.confirm, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirm re-runs onGetResourceVersion, which downloads meta.xml
								// again.
								onGetResourceVersion();
							}
						}).setNegativeButton(R.string.cancel,
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								prepareResourcePackage(false);
							}
						}).setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						prepareResourcePackage(false);
					}
				}).show();
			}
		}
	}

	/**
	 * Saves to the same path getDownloadedFilePath returns, which the verify and unzip tasks then
	 * read.
	 */
	private class DownloadResourceTask extends AsyncTask<URL, Long, Boolean> {

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			logger.debug("start to download resource package ...");
			mLoadTextView.setText(R.string.download_res);
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			URL url = urls[0];
			File toFile = new File(FileUtil.getResourceDir() + File.separator
					+ FILE_NAME);
			boolean result = NetUtil.httpDownload(url, toFile,
					new NetUtil.HttpDownloadProgressListener() {

						@Override
						public void onProgressUpdate(long progress, long total) {
							publishProgress(progress, total);
						}
					});
			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			logger.debug("download progress " + current + "/" + total);
			float percent = 100 * current / (float) total;
			mLoadResProgressBar.setProgress((int) percent);
			// Sizes are shown in whole MB, so 52428800 bytes prints 50M.
			mLoadTextView.setText(getResources().getString(
					R.string.downloading_res)
					+ (int) (current / (1024 * 1024))
					+ "M / "
					+ (int) (total / (1024 * 1024))
					+ "M  "
					+ mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);

			if (result) {
				onDownloadAssetCompleted();
			} else {
				onDownloadAssetFailed();
			}
		}
	}
	
	/**
	 * Runs on its own thread so sending crash reports does not block the UI; it is started from
	 * checkNetwork only for network status 1.
	 */
	private void sendCrashReport() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String packageName = getPackageName();
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
					CrashReporter cr = new CrashReporter();
					cr.sendReports(packageName, pi.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}			
			}
		}).start();
	}

	/**
	 * 设置动画进度条显示
	 */
	@SuppressWarnings("deprecation")
	void setImageLayoutVisible() {
		// Called from every task's onPreExecute and from the handler's start cases, so it runs on
		// the main thread.
		mBottomLayout.setVisibility(View.VISIBLE);
		mLoadResProgressBar.setVisibility(View.VISIBLE);
		mLoadTextView.setVisibility(View.VISIBLE);
		mImagesPlayView.setVisibility(View.VISIBLE);
		mImagesPlayView.startAnimation();
	}
	
	private void jumpToGameActivity() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, GameActivity.class);
		startActivity(intent);
		// Finishing removes the launcher, so back from GameActivity does not return here.
		this.finish();
	}
	
	
	/**
	 * Back asks before ending the process and is consumed (true); other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRetValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.exit_game)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
									System.exit(0);
								}
							}).setNegativeButton(R.string.cancel, null).show();
			bRetValue = true;
		} else {
			bRetValue =super.onKeyDown(keyCode, event);
		}
		return bRetValue;
	}	
	
	private boolean checkSdcardSpace() {
		// Low space shows the fatal dialog and returns false, so onSplashEnd starts no install.
		if (FileUtil.getSdcardFreeSpace() < 100) {
			fatalError(R.string.no_space_notify);
			return false;
		}
		return true;
	}	
	
	private void showProgress(int stringRes) {
		Toast.makeText(this, getResources().getString(stringRes),
				Toast.LENGTH_SHORT).show();
	}
	
	private void checkNetwork() {
		// Status 0 offers the wireless settings screen or exit; status 1 sends crash reports;
		// other values do nothing.
		switch (NetUtil.getNetworkStatus(this)) {
		case 0:
			new AlertDialog.Builder(this)
					.setTitle(R.string.setting_network)
					.setMessage(R.string.network_error)
					.setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									finish();
									System.exit(0);
								}
							}).show();
			break;
		case 1:
			sendCrashReport();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike getAssetsMd5InPackage, this returns null when the md5 asset cannot be opened and ""
	 * when it is shorter than 32 bytes; onSplashEnd treats null as "not an obb package".
	 */
	private String getObbFileMD5() {
		String s = null;
		try (InputStream is = getAssets().open("mhsj_res_obb.md5")) {
			byte[] buffer = new byte[64];
			if (is.read(buffer) < 32) {
				return "";
			} else {
				String md5 = new String(buffer);
				s = md5.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}	
	

	@Override
	public void onSplashEnd() {
		// A bundled zip not yet extracted is unzipped first. Every other case goes to the obb
		// check or straight to the version check.
		if (isBigPackage() && !isResourceExtracted()) {
			logger.debug("bigPackage, install pkg ...");
			if (checkSdcardSpace()) {
				try {
					new InstallTask().execute(getAssets().open(FILE_NAME));
				} catch (IOException e) {
					e.printStackTrace();
				}				
			} 
		} else {
			logger.debug("before check version");		
			String md5=getObbFileMD5();
			if(md5!=null){
				// The obb path always uses package type 0 for its md5 slot.
				mCurrentPkgType = 0;
				String filePath = getFullPathOfObbFile();
				// The obb is unpacked only when the stored extract version is older than the
				// running app and an obb file exists.
				if((getObbResourceExtractedVersion() < GameInfo.getVersionCode() )
						&& (filePath!=null)){					
					new VerifyObbMd5sumTask().execute(filePath, md5);										
				}else{
					showProgress(R.string.check_update);
					SdkProxy.getInstance().checkVersion(mHandler);
				}
			}else{
				showProgress(R.string.check_update);
				SdkProxy.getInstance().checkVersion(mHandler);				
			}
			
		}
		
	}
	
	
	public void onObbAssetsVerified() {
		// Puts the obb md5 into the current slot so onObbResourceExtracted stores it as the
		// installed md5.
		mResourceInfo.put(kAssetMd5[mCurrentPkgType], getObbFileMD5());

		String filePath = getFullPathOfObbFile();		
    	try {
			new InstallObbTask().execute(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			onObbAssetsVerifyFailed();
		}    	
		
	}

	/**
	 * An obb failure is not fatal: the flow falls back to the normal version check and the
	 * resource info fetch.
	 */
	public void onObbAssetsVerifyFailed() {
		showProgress(R.string.check_update);
		SdkProxy.getInstance().checkVersion(mHandler);
	}
	/**
	 * Leaves DOWNLOADED_KEY untouched; onGetResourceVersion instead treats a recorded obb version
	 * above 0 as already installed.
	 */
	public void onObbResourceExtracted(){
		setObbResourceExtractedVersion(GameInfo.getVersionCode());    	
		setAssetsMd5(mResourceInfo.get(kAssetMd5[mCurrentPkgType]));					
		SdkProxy.getInstance().checkVersion(mHandler);	
	}	
	public void onObbInstallFailed(){
		showProgress(R.string.check_update);
		SdkProxy.getInstance().checkVersion(mHandler);
	}	
	
	/**
	 * Same unzip as InstallTask, but reads the obb file stream and reports to the obb callbacks.
	 */
	private class InstallObbTask extends AsyncTask<InputStream, Long, Boolean> {
		private long mStart;

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();			
			mStart = System.currentTimeMillis();
			mLoadTextView.setText(R.string.game_init);
			logger.debug("install begin ...");
		}

		@Override
		protected Boolean doInBackground(InputStream... streams) {
			try {
				InputStream is = new BufferedInputStream(streams[0],
						1024 * 1024);
				boolean result = FileUtil.unzipStreamTo(is,
						FileUtil.getResourceDir(),
						new FileUtil.ProgressListener() {

							@Override
							public void onProgressUpdate(long current,
									long total) {
								publishProgress(current, total);
							}
						});
				is.close();
				return result;
			} catch (IOException e) {
				return false;
			}
		}

		protected void onProgressUpdate(Long... progress) {
			mLoadResProgressBar.setProgress((int) (progress[0] * 100 / progress[1]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			logger.debug("install completed, "
					+ (System.currentTimeMillis() - mStart) + "ms");
			if (result) {
				onObbResourceExtracted();
			} else {
				onObbInstallFailed();
			}
		}
	}
	
	
	
	/**
	 * Same md5 check as VerifyMd5sumTask, with the obb callbacks.
	 */
	private class VerifyObbMd5sumTask extends AsyncTask<String, Long, Boolean> {

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();			
			mLoadTextView.setText(R.string.check_res);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String actual = FileUtil.md5DigestOf(params[0],
					new FileUtil.ProgressListener() {

						@Override
						public void onProgressUpdate(long current, long total) {
							publishProgress(current, total);
						}
					});
			return actual.equals(params[1]);
		}

		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			float percent = 100 * current / (float) total;
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText(getResources().getString(R.string.checking_res)
					+ mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				onObbAssetsVerified();
			} else {
				onObbAssetsVerifyFailed();
			}
		}
	}	
	
	
	/**
	 * Returns the largest N among files named "main.N.<package>.obb", or 0 if there is none.
	 */
	private int getLastExistObbFileMainVersion(String path){
		File file=new File(path) ;
		File[] files= file.listFiles();
		int lastVersion = 0,tmpVersion;
		String endSuffix=getPackageName() + ".obb";
		for(File f:files){
			if(f.getName().startsWith("main.")){
				tmpVersion =0;
				int end= f.getName().indexOf(endSuffix);
				try{
					// For "main.12.com.x.obb", end is 8, so substring(5, 7) gives "12"; a name
					// that does not parse counts as 0.
					tmpVersion = Integer.parseInt(f.getName().substring(5, end-1));
					
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					e.printStackTrace();				
				}
				if(tmpVersion>lastVersion){
					lastVersion = tmpVersion;
				}						
			}
		}
		
		return lastVersion;
	}
}
