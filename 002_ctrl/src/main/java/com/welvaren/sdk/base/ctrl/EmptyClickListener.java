/*
 * Placeholder for the update button: clicks do nothing until a caller sets another listener.
 */
package com.welvaren.sdk.base.ctrl;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
	final UpdateDialog owner;
	
	EmptyClickListener(UpdateDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {}
}
