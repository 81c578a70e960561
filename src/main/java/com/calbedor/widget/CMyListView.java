package com.calbedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the app; CMyRefreshListView creates one and returns it from getListView.
 */
public class CMyListView extends ListView {

	public CMyListView(Context context) {
		super(context);
	}

	public CMyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CMyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
