/*
 * Counts long presses on the title; from the fourth on, each press calls deleteAllSyFile on the
 * SDK instance and shows an "ok" toast. Returning true keeps a normal click from firing.
 */
package com.welvaren.sdk.base.ctrl;

import android.view.View;
import android.widget.Toast;

import com.welvaren.sdk.WelvarenSDK;

class LongPressCounterListener implements View.OnLongClickListener {
	final AccountListDialog owner;
	int pressCount;
	
	LongPressCounterListener(AccountListDialog owner) {
		this.owner = owner;
		pressCount = 0;
	}

	@Override
	public boolean onLongClick(View view) {
		if (pressCount > 2) {
			WelvarenSDK.getInstance().deleteAllSyFile();
			Toast.makeText(owner.context, "ok", Toast.LENGTH_SHORT).show();
		}
		pressCount++;
		return true;
	}
}
