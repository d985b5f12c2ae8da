/*
 * The base class every platform SDK extends. Abstract methods cover init, login, charging, the
 * user center and version checks, while the lifecycle and game-event hooks default to doing
 * nothing. Results go back as Message codes posted to the Handler given to init, login or
 * checkVersion. The exit and meta-data helpers rely on GameInfo's current activity.
 */
package com.dalralor.mhsj;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

public abstract class Sdk
{
	/**
	 * Message codes sent to the handler. The kLogin values that follow are outcomes placed in arg1
	 * of a kLoginComplete message.
	 */
	public static final int kLoginComplete = 20000;
	public static final int kLoginSucceed = 0;
	public static final int kLoginFailed = 1;
	public static final int kLoginCanceled = 2;
	public static final int kLoginReload = 3;
	
	public static final int kCheckVersion = 10000;
	public static final int kInitFinished = 10001;
	/**
	 * These reuse 0 and 1, the same values as kLoginSucceed and kLoginFailed, so they only have
	 * meaning next to the message code they come with.
	 */
	public static final int kNewVersionAvailable = 1;
	public static final int kVersionUpToDate = 0;
	
	public static final int kSwitchUser = 20001;
	
	public abstract boolean init(Handler handler);
	public abstract int getPlatformId();
	public abstract String getServerListUrl();
	public abstract void login(Handler handler);
	public void onLoginToGame(int serverId, String uid)
	{
	}
	public void onCreateRole()
	{		
	}
	public void onUpdateLevel(int level)
	{		
	}	
	public void onUpdateNickName(String nickname) 
	{		
	}
	public void onRechargeReceive()
	{		
	}
	public abstract void charge(int amount);
	public abstract boolean hasUserCenter();
	public abstract boolean canBackToLogin();	
	public abstract void openUserCenter();
	public abstract void prepareForRelogin();	
	public abstract boolean hasVersionUpdate();
	public abstract String getVersionUpdateUrl();
	public abstract void checkVersion(Handler handler);
	public abstract String getResourceUrl();
	
	public void onStart()
	{
	}
	
	public void onRestart()
	{		
	}
	
	public void onResume()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onStop()
	{
		
	}

	public abstract void onDestroy();
	
	// get apk download address from AndroidManifest.xml. 
	public String getDownloadAddress()
	{
		ApplicationInfo info = null;
		try
		{
			// Reads the meta-data of this app's own package. If the lookup fails, the process
			// exits with status 1.
			info = GameInfo.getCurrentActivity().getPackageManager().getApplicationInfo(GameInfo.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		// Returns null when the meta-data has no "apk_download_address" entry.
		String apkDownloadAddress = info.metaData.getString("apk_download_address");
		return apkDownloadAddress;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * By default this finishes the current activity and ends the process with status 0. Subclasses
	 * may override it to run their own exit flow.
	 */
	public void onExitGame()
	{
		GameInfo.getCurrentActivity().finish();
		System.exit(0);		
	}
	
	public void openExitPanel()
	{
		// By default the exit decision is handed to native code.
		JniHelp.nativeExitGame();
	}
}
