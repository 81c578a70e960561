package com.calbedor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that remembers its android:maxLength, so callers can cut a text to fit it
 * (filterString) instead of having the length filter drop the end silently.
 */
public class CMyTextView extends TextView {
	private static final int[] ATTRS = new int[] { android.R.attr.maxLength };

	/** android:maxLength of the layout, -1 when not given. */
	private int m_nMaxLength = -1;

	public CMyTextView(Context context) {
		super(context);
	}

	public CMyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readMaxLength(context, attrs);
	}

	public CMyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readMaxLength(context, attrs);
	}

	private void readMaxLength(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		m_nMaxLength = a.getInt(0, -1);
		a.recycle();
	}

	/**
	 * @return the android:maxLength set in the layout, -1 when there is none
	 */
	public int getMaxLength() {
		return m_nMaxLength;
	}

	/**
	 * Cuts s to at most maxLength characters, the last one being "…" when text was dropped.
	 * s is returned as it is when it fits or when maxLength is not positive (no limit).
	 */
	public static String filterString(String s, int maxLength) {
		if (s == null || maxLength <= 0 || s.length() <= maxLength) {
			return s;
		}
		if (maxLength == 1) {
			return s.substring(0, 1);
		}
		return s.substring(0, maxLength - 1) + "…";
	}
}
