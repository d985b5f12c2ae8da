package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.dalralor.mhsj.lib.R;

/** Plays image1, image2 and image3 in turn, over and over, behind the loading bar. */
public class ImagesPlayView extends ImageView {
	private static final int[] IMAGES = { R.drawable.image1, R.drawable.image2, R.drawable.image3 };

	private static final int FRAME_TIME = 1500;

	private final AnimationDrawable mFrames = new AnimationDrawable();

	public ImagesPlayView(Context context) {
		super(context);
		for (int id : IMAGES) {
			mFrames.addFrame(context.getDrawable(id), FRAME_TIME);
		}
		mFrames.setOneShot(false);
		setScaleType(ScaleType.CENTER_CROP);
		setImageDrawable(mFrames);
	}

	/** Starts the images; while they are playing, a further call changes nothing. */
	public void startAnimation() {
		mFrames.start();
	}
}
