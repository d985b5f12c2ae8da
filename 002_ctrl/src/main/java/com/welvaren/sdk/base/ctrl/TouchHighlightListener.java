package com.welvaren.sdk.base.ctrl;

import android.view.MotionEvent;
import android.view.View;

/**
 * Greys the view on press and restores white on release or cancel; other actions leave the colour
 * unchanged.
 * Returning false lets the click still fire.
 */
class TouchHighlightListener implements View.OnTouchListener {
	final AccountListDialog owner;
	
	TouchHighlightListener(AccountListDialog owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(0xFFDCDCDC);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(0xFFFFFFFF);
			break;
		}
		return false;
	}
}
