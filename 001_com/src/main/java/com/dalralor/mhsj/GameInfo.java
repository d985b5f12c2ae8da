/*
 * Holds static state that the whole process shares: the current activity, which other classes use
 * as their Context, and the server id, uid and name of the role that logged in. The uid and name
 * start empty rather than null, and the server id starts at 0.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.content.pm.PackageManager;

public class GameInfo {
	private static Activity sCurrentActivity;

	private static int sServerId;

	private static String sUid = "";

	private static String sPlayerName = "";

	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		sCurrentActivity = activity;
	}

	/**
	 * Reads the version code of the current activity's own package, which needs setCurrentActivity
	 * first. It returns 0 if the package manager cannot find that package.
	 */
	public static int getVersionCode() {
		try {
			return sCurrentActivity.getPackageManager().getPackageInfo(
					sCurrentActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int GetServerId() {
		return sServerId;
	}

	// called by the native game when a role logs in
	public static void setServerId(int serverId) {
		sServerId = serverId;
	}

	public static String getUid() {
		return sUid;
	}

	public static void setUid(String uid) {
		sUid = uid;
	}

	public static String getPlayerName() {
		return sPlayerName;
	}

	public static void setPlayerName(String playerName) {
		sPlayerName = playerName;
	}
}
