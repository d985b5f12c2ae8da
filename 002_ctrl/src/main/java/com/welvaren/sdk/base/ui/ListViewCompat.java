/*
 * A ListView with nothing added, built only from a Context.
 */
package com.welvaren.sdk.base.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * The account list.
 */
public class ListViewCompat extends ListView {
	public ListViewCompat(Context context) {
		super(context);
	}
}
