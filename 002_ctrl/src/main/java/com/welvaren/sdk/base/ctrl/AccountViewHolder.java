package com.welvaren.sdk.base.ctrl;

/**
 * The tag of an account row: the index of its account in AccountListDialog.accounts.
 */
class AccountViewHolder {
	final int position;

	AccountViewHolder(int position) {
		this.position = position;
	}
}
