package com.calbedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.calbedor.moe.adapter.ImageSwitcherAdapter;

/**
 * Image gallery: a fling moves one image, a tap on an image is passed to the adapter's
 * onClickListener when the adapter is an ImageSwitcherAdapter.
 */
public class GuideGallery extends Gallery {

	public GuideGallery(Context context) {
		super(context);
	}

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Moves to the previous or next image only, like the arrow keys.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int nKeyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(nKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, nKeyCode));
		return true;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean bHandled = super.performItemClick(view, position, id);
		if (getAdapter() instanceof ImageSwitcherAdapter) {
			((ImageSwitcherAdapter) getAdapter()).onClickListener(position);
			return true;
		}
		return bHandled;
	}
}
