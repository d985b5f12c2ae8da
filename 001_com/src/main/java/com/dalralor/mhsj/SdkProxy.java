/*
 * Forwards game calls to a platform SDK object whose class name comes from the app metadata key
 * "sdk_interface_class", loaded by reflection in init and held by a shared singleton. Most methods
 * pass straight through to that object. Login, charge, openUserCenter and prepareForRelogin
 * instead post the call through a Handler, so it runs later on that handler's thread. When the SDK
 * has no update flow of its own, checkVersion fetches a text response, compares the advertised
 * version with the installed one, offers a download, checks the file's MD5 and installs it,
 * reporting outcomes to the caller's handler as kCheckVersion messages. init must run before
 * getInstance returns anything but null.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;

public class SdkProxy {
	private Sdk mImpl;
	
	private static SdkProxy sInstance;
	
	/**
	 * Returns null until init has run.
	 */
	public static SdkProxy getInstance() {
		return sInstance;
	}
	
	public int getPlatformId() {
		return mImpl.getPlatformId();
	}
	
	public String getDownloadAddress() {
		return mImpl.getDownloadAddress();
	}
	
	/**
	 * Each call builds a fresh proxy and replaces any earlier one; the boolean returned by
	 * initWith is not used here.
	 */
	public static void init(Handler handler) {
		String className = FileUtil.getMetaData("sdk_interface_class");
		sInstance = new SdkProxy();
		sInstance.initWith(className, handler);
	}
	
	/**
	 * The named class needs a public no-argument constructor and must implement Sdk. Any
	 * exception, such as class not found, a failed cast or one thrown by the SDK's own init, is
	 * printed and reported as false; if it happens before the assignment, mImpl stays null.
	 */
	public boolean initWith(String className, Handler handler) {
		boolean init;
		
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor();
			mImpl = (Sdk)ctor.newInstance();
			init = mImpl.init(handler);			
		} catch (Exception e) {
			e.printStackTrace();
			init = false;
		}
		
		return init;
	}
	
	public void onResume() {
		mImpl.onResume();
	}
	
	public void onStart() {
		mImpl.onStart();
	}
	
	public void onRestart() {
		mImpl.onRestart();
	}
	
	public void onStop() {
		mImpl.onStop();
	}
	
	public void onPause() {
		mImpl.onPause();
	}
	
	public void onDestroy() {
		mImpl.onDestroy();
	}
	
	/**
	 * An SDK with its own update flow handles the check itself; otherwise the generic HTTP check
	 * below runs against the URL the SDK supplies.
	 */
	public void checkVersion(final Handler handler) {
		if (mImpl.hasVersionUpdate()) {
			mImpl.checkVersion(handler);
		} else {
			defaultCheckVersion(mImpl.getVersionUpdateUrl(), handler);
		}
	}
	
	public void login(final Handler handler) {
		Log.d("mhsj", "call login");
		// The SDK login is delayed by 1000 ms and runs on the given handler's thread, not the
		// caller's.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mImpl.login(handler);				
			}
		}, 1000);
	}
	
	public void charge(final int index) {
		// Posting to the game activity's handler makes the charge run on that handler's thread;
		// index is final so the runnable can capture it.
		GameActivity.theActivity().getHandler().post(new Runnable() {
			@Override
			public void run() {
				mImpl.charge(index);
			}
		});		
	}
	
	public boolean hasUserCenter() {
		return mImpl.hasUserCenter();
	}
	
	public void openUserCenter() {
		// Nothing is posted when the SDK reports no user center.
		if (mImpl.hasUserCenter()) {
			GameActivity.theActivity().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					mImpl.openUserCenter();
				}
			});
		}
	}
	
	public String getResourceUrl() {
		return mImpl.getResourceUrl();
	}
	
	public boolean canBackToLogin() {
		return mImpl.canBackToLogin();
	}
	
	public void prepareForRelogin() {
		GameActivity.theActivity().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				mImpl.prepareForRelogin();				
			}
		});
		
	}
	
	public String getServerListUrl() {
		return mImpl.getServerListUrl();
	}
	
	public void onLoginToGame(int serverId, String roleId) {
		mImpl.onLoginToGame(serverId, roleId);
	}
	
	public void onCreateRole() {
		mImpl.onCreateRole();
	}
	
	public void onUpdateLevel(int level) {
		mImpl.onUpdateLevel(level);
	}
	
	public void onUpdateNickName(String nickName) {
		mImpl.onUpdateNickName(nickName);
	}
	
	public void onRechargeReceive() {
		mImpl.onRechargeReceive();		
	}
	
	/**
	 * A null response, fewer than three fields, or a version not newer than the installed one each
	 * send kVersionUpToDate. A newer version sends no message here and opens the download prompt
	 * instead.
	 */
	private void defaultCheckVersion(String url, final Handler handler) {
		NetUtil.asyncHttpGet(url, new NetUtil.HttpGetResultListener() {
			
			@Override
			public void onResult(String result) {
				Message msg = handler.obtainMessage();
				msg.what = Sdk.kCheckVersion;
				if (result == null) {
					msg.arg1 = Sdk.kVersionUpToDate;
					handler.sendMessage(msg);
				} else {
					// Expects three '&'-separated key=value fields: version, apk url, md5
					String lines[] = result.split("&");
					if (lines.length < 3) {
						msg.arg1 = Sdk.kVersionUpToDate;
						handler.sendMessage(msg);
					} else {
						// If the number cannot be parsed, version stays 0 and is treated as up to
						// date whenever the installed version code is 0 or more.
						int version = 0;
						try {
							// For a response like "v=12&url=...&md5=ab12", lines[0] is "v=12", and
							// splitting it on '=' yields 12.
							version = Integer.parseInt(lines[0].split("=")[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (version <= GameInfo.getVersionCode()) {
							msg.arg1 = Sdk.kVersionUpToDate;
							handler.sendMessage(msg);
						} else {
							final String url = lines[1].split("=")[1];
							// The checksum is the last field, so it is trimmed to drop trailing
							// whitespace such as a newline from the response.
							final String md5 = lines[2].split("=")[1].trim();
							
							// Refers to the enclosing proxy from inside the anonymous listener.
							SdkProxy.this.downloadApk(url, md5, handler);
						}
					}
				}
			}
		});		
	}
	
	private void downloadApk(final String url, final String md5,
			final Handler handler) {
		// Confirming starts the download. Cancelling sends kNewVersionAvailable, so the caller
		// learns that an update exists but was declined.
		new AlertDialog.Builder(GameInfo.getCurrentActivity())
				.setTitle(R.string.new_version_title)
				.setMessage(R.string.new_version_msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doDownloadApk(url, md5, handler);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Message msg = handler.obtainMessage();
								msg.what = Sdk.kCheckVersion;
								msg.arg1 = Sdk.kNewVersionAvailable;
								handler.sendMessage(msg);
							}
						}).show();
	}

	protected void doDownloadApk(String url, String md5, Handler handler) {
		new AsyncDownloadApkTask(url, md5, handler).execute();
	}

	/**
	 * Downloads into a file named after the expected MD5 in the resource directory while a
	 * non-cancelable 0 to 100 progress dialog is shown; the result is kOk, kFailed or kFatalError.
	 */
	private class AsyncDownloadApkTask extends AsyncTask<Object, Long, Integer> {
		private ProgressDialog mProgressDialog;

		private String mURL;

		private String mCksum;

		private Handler mHandler;

		private static final int kOk = 0;

		private static final int kFailed = 1;

		private static final int kFatalError = 2;

		public AsyncDownloadApkTask(String url, String md5, Handler handler) {
			mURL = url;
			mCksum = md5;
			mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(
					GameInfo.getCurrentActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.update_apk);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... args) {
			URL u = null;
			try {
				u = new URL(mURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return kFatalError;
			}
			// Because the file is named after the checksum, onPostExecute can find it again from
			// mCksum alone.
			File toFile = new File(FileUtil.getResourceDir() + "/" + mCksum);
			boolean result = NetUtil.httpDownload(u, toFile,
					new NetUtil.HttpDownloadProgressListener() {

						@Override
						public void onProgressUpdate(long progress, long total) {
							AsyncDownloadApkTask.this.publishProgress(progress,
									total);
						}
					});

			return result ? kOk : kFailed;
		}

		@Override
		protected void onProgressUpdate(Long... longs) {
			// Converts bytes to a percentage: 3,000 of 12,000 gives 300,000 / 12,000 = 25.
			// Multiplying before dividing keeps the fraction in long arithmetic.
			int progress = (int) (longs[0] * 100 / longs[1]);
			mProgressDialog.setProgress(progress);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// A malformed URL cannot be retried, so the only button closes the activity and exits
			// the process.
			if (result == kFatalError) {
				new AlertDialog.Builder(GameInfo.getCurrentActivity())
						.setMessage(R.string.download_fatal_error)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										GameInfo.getCurrentActivity().finish();
										System.exit(1);
									}
								}).show();
			} else {
				// Both kOk and kFailed reach this branch; the file is accepted only when its MD5
				// equals the expected value.
				String apkMd5 = FileUtil.md5DigestOf(FileUtil.getResourceDir()
						+ "/" + mCksum, null);
				if (apkMd5.equals(mCksum)) {
					// After the APK is handed to the installer, the game exits so the new version
					// can replace it.
					FileUtil.installApk(FileUtil.getResourceDir() + "/"
							+ mCksum);
					GameInfo.getCurrentActivity().finish();
					System.exit(0);
				} else {
					new AlertDialog.Builder(GameInfo.getCurrentActivity())
							.setMessage(R.string.notify_download_error)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retrying creates a new task with the same URL and
											// checksum, because an AsyncTask instance can execute
											// only once.
											doDownloadApk(mURL, mCksum,
													mHandler);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Message msg = mHandler
													.obtainMessage();
											msg.what = Sdk.kCheckVersion;
											msg.arg1 = Sdk.kNewVersionAvailable;
											mHandler.sendMessage(msg);
										}
									}).show();
				}
			}
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		mImpl.handleActivityResult(requestCode, resultCode, data);
	}

	public void onExitGame() {
		mImpl.onExitGame();
	}

	public void openExitPanel() {
		mImpl.openExitPanel();
	}	
}
