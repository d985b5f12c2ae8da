package com.welvaren.sdk.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The account panel: a title bar, the content below it and a close area at the bottom, one above
 * the other. The caller fills the three and sets the sizes.
 */
public class AccountPanelLayout {
	public LinearLayout rootView;
	public FrameLayout titleContainer;
	public FrameLayout contentContainer;
	public LinearLayout closeArea;
	/** Height of the title bar; the caller sizes the title text from it. */
	public int panelHeight;

	public AccountPanelLayout(Context context) {
		ScreenAdapter.init(context);
		panelHeight = ScreenAdapter.dp(50);
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		titleContainer = new FrameLayout(context);
		titleContainer.setBackgroundColor(0xFF08A1D3);
		rootView.addView(titleContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight));
		contentContainer = new FrameLayout(context);
		contentContainer.setBackgroundColor(0xFFB8B8B8);
		rootView.addView(contentContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		closeArea = new LinearLayout(context);
		closeArea.setBackgroundColor(Color.WHITE);
		rootView.addView(closeArea, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenAdapter.dp(50)));
	}

	public void setTitleHeight(int height) {
		panelHeight = height;
		titleContainer.getLayoutParams().height = height;
	}

	public void setPanelWidth(int width) {
		contentContainer.getLayoutParams().width = width;
	}

	/** The content grows with its rows from this height. */
	public void setContentHeight(int height) {
		contentContainer.setMinimumHeight(height);
	}
}
