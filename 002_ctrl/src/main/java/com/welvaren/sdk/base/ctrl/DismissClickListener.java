/*
 * Cancel button of UpdateDialog: dismisses its dialog, then stops the progress animation; the
 * dialog field keeps its reference, so getDialog still returns it.
 */
package com.welvaren.sdk.base.ctrl;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final UpdateDialog owner;
	final AnimationDrawable animation;
	
	DismissClickListener(UpdateDialog owner, AnimationDrawable animation) {
		this.owner = owner;
		this.animation = animation;
	}

	@Override
	public void onClick(View v) {
		owner.dialog.dismiss();
		animation.stop();
	}
}
