/*
 * Positive button of the delete prompt: removes the account from the owner's list, installs a new
 * adapter so the list redraws from it, then reports the account id. The picker stays open.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.DialogInterface;

import com.welvaren.sdk.AccountEntry;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final AccountListDialog owner;
	final AccountEntry account;
	
	DeleteConfirmListener(AccountListDialog owner, AccountEntry account) {
		this.owner = owner;
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.accounts.remove(account);
		owner.adapter = new AccountListAdapter(owner);
		owner.listView.setAdapter(owner.adapter);
		owner.listView.postInvalidate();
		owner.handler.onDeleteAccount(account.id);
	}
}
