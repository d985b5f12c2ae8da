/*
 * Handles the bottom bar: dismisses and clears the owner's dialog if it is showing, then always
 * calls the handler's onClose.
 */
package com.welvaren.sdk.base.ctrl;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final AccountListDialog owner;
	
	CloseClickListener(AccountListDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.dialog != null && owner.dialog.isShowing()) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		owner.handler.onClose();
	}
}
