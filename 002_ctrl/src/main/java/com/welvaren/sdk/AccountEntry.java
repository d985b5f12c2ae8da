package com.welvaren.sdk;

/**
 * One stored login shown as a row of AccountListDialog. A type "1" row logs in from its button;
 * any other type offers to delete the login.
 */
public class AccountEntry {
	public String username;
	public String token;
	public String id;
	public String type;
	/** Last login in milliseconds since the epoch, as a string; see AccountListDialog.formatTimeAgo. */
	public String time;

	public AccountEntry(String username, String token, String id, String type, String time) {
		this.username = username;
		this.token = token;
		this.id = id;
		this.type = type;
		this.time = time;
	}
}
