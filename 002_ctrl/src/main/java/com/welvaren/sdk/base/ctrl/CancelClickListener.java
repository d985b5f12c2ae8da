/*
 * Negative button of the delete prompt: it only dismisses that prompt and leaves the account list
 * and its dialog untouched.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final AccountListDialog owner;
	
	CancelClickListener(AccountListDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
