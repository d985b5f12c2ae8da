package com.welvaren.sdk;

/**
 * Told what the user does in AccountListDialog.
 */
public interface AccountActionListener {
	void onSelectAccount(String username, String token);

	void onLoginAccount(String username, String id);

	void onDeleteAccount(String id);

	void onClose();

	void onBackPressed();
}
