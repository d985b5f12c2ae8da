package com.welvaren.sdk.base.ui;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of the account list: its views side by side.
 */
public class SlideView extends LinearLayout {
	public SlideView(Context context) {
		super(context);
	}
}
