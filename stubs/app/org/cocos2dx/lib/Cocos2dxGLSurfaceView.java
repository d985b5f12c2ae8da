/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView, which is not rebuilt here: a plain
 * View (no GL thread) the game layout inflates. queueEvent runs the event at once.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private Cocos2dxRenderer mRenderer;

	private Cocos2dxEditText mEditText;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mRenderer = renderer;
	}

	public void setCocos2dxEditText(Cocos2dxEditText editText) {
		mEditText = editText;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
