/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which is not rebuilt here: a plain
 * Activity with the member GameActivity overrides.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
	public abstract void runOnGLThread(Runnable pRunnable);
}
