package com.welvaren.sdk.base.ctrl;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the back key: on its release, reports it to the handler, then dismisses the dialog.
 * Other keys pass through. owner.dialog is not cleared here.
 */
class BackKeyListener implements DialogInterface.OnKeyListener {
	final AccountListDialog owner;
	
	BackKeyListener(AccountListDialog owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				owner.handler.onBackPressed();
				dialog.dismiss();
			}
			res = true;
		}
		return res;
	}
}
