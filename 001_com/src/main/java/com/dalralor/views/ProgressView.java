/*
 * Subclasses TextView only to give it the inflation constructor, so layouts can declare it.
 */
package com.dalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The launcher's status line. */
public class ProgressView extends TextView {
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
