/*
 * Stand-in for the platform SDK (sign-in and billing), which can't be had; SdkProxy loads it as the
 * manifest's sdk_interface_class. Its URLs come from the manifest's meta-data settings. Sign-in
 * always succeeds; charging is not rebuilt, so every charge stays unpaid. The calls it receives
 * are kept in calls, in order.
 */
package stubs;

import android.content.Intent;
import android.os.Handler;

import com.dalralor.mhsj.Sdk;
import com.dalralor.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class PlatformSdk extends Sdk {
	public static final List<String> calls = new ArrayList<String>();

	private void record(String call) {
		System.out.println("[platform] " + call);
		calls.add(call);
	}

	@Override
	public boolean init(Handler handler) {
		record("init");
		return true;
	}

	@Override
	public int getPlatformId() {
		return 1;
	}

	@Override
	public String getServerListUrl() {
		return FileUtil.getMetaData("server_list_url");
	}

	@Override
	public void login(Handler handler) {
		record("login");
		handler.obtainMessage(kLoginComplete, kLoginSucceed, 0).sendToTarget();
	}

	@Override
	public void onLoginToGame(int serverId, String uid) {
		record("onLoginToGame " + serverId + " " + uid);
	}

	@Override
	public void onCreateRole() {
		record("onCreateRole");
	}

	@Override
	public void onUpdateLevel(int level) {
		record("onUpdateLevel " + level);
	}

	@Override
	public void onUpdateNickName(String nickname) {
		record("onUpdateNickName " + nickname);
	}

	@Override
	public void onRechargeReceive() {
		record("onRechargeReceive");
	}

	@Override
	public void charge(int amount) {
		record("charge " + amount + ": unpaid");
	}

	@Override
	public boolean hasUserCenter() {
		return true;
	}

	@Override
	public boolean canBackToLogin() {
		return true;
	}

	@Override
	public void openUserCenter() {
		record("openUserCenter");
	}

	@Override
	public void prepareForRelogin() {
		record("prepareForRelogin");
	}

	@Override
	public boolean hasVersionUpdate() {
		return false;
	}

	@Override
	public String getVersionUpdateUrl() {
		return FileUtil.getMetaData("version_update_url");
	}

	@Override
	public void checkVersion(Handler handler) {
		record("checkVersion");
	}

	@Override
	public String getResourceUrl() {
		return FileUtil.getMetaData("resource_url");
	}

	@Override
	public void onStart() {
		record("onStart");
	}

	@Override
	public void onRestart() {
		record("onRestart");
	}

	@Override
	public void onResume() {
		record("onResume");
	}

	@Override
	public void onPause() {
		record("onPause");
	}

	@Override
	public void onStop() {
		record("onStop");
	}

	@Override
	public void onDestroy() {
		record("onDestroy");
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		record("handleActivityResult " + requestCode + " " + resultCode);
	}

	@Override
	public void onExitGame() {
		record("onExitGame");
		super.onExitGame();
	}
}
