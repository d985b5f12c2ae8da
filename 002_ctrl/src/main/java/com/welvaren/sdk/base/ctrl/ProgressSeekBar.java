/*
 * Seek bar that mirrors its state onto an outside percent label and container. Each setProgress
 * writes the value with a percent sign below 100 and the completed text at 100 or above; each
 * setVisibility applies the same visibility to the label and the container.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class ProgressSeekBar extends SeekBar {
	final UpdateDialog owner;
	final TextView percentView;
	final FrameLayout container;
	
	ProgressSeekBar(UpdateDialog owner, Context context, AttributeSet attrs, int defStyle, TextView percentView, FrameLayout container) {
		super(context, attrs, defStyle);
		this.owner = owner;
		this.percentView = percentView;
		this.container = container;
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// ProgressBar's constructor calls this before percentView is set.
		if (percentView == null) return;
		// Example: setProgress(42) shows 42%; UpdateDialog sets max 100, so reaching it switches
		// to the completed text.
		if(progress < 100){
			percentView.setText(progress + "%");
		}else percentView.setText("已完成");
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		percentView.setVisibility(visibility);
		container.setVisibility(visibility);
	}
}
