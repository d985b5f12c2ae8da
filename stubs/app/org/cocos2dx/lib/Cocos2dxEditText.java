/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxEditText, which is not rebuilt here: a plain EditText
 * the game layout inflates.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
	public Cocos2dxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
