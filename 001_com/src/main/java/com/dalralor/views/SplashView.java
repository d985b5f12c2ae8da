/*
 * Crops its image to fill the view. The timer runs on the view's own message queue, so the
 * listener is called on the UI thread, once for each startSplash call.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The launcher's splash image: startSplash shows it for two seconds, then hides it. */
public class SplashView extends ImageView {
	public interface SplashViewListener {
		void onSplashEnd();
	}

	private static final long SPLASH_TIME = 2000;

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setImageBackground(Drawable drawable) {
		setImageDrawable(drawable);
	}

	/**
	 * The listener must not be null, because it is called when the timer fires without a check.
	 */
	public void startSplash(final SplashViewListener listener) {
		setVisibility(VISIBLE);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				setVisibility(GONE);
				listener.onSplashEnd();
			}
		}, SPLASH_TIME);
	}
}
