package com.calbedor.moe.imagezoom;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drag pans the image of an ImageZoomView. A touch that does not move past the touch slop is
 * left to the view, so its click listener still sees taps.
 */
public class SimpleImageZoomListener implements View.OnTouchListener {
	private ImageZoomState mState;
	private float mDownX;
	private float mDownY;
	private float mX;
	private float mY;
	private boolean mDragging;

	public void setZoomState(ImageZoomState state) {
		mState = state;
	}

	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mX = x;
			mDownY = mY = y;
			mDragging = false;
			// the view handles the down too, for its click
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				int nSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
				if (Math.abs(x - mDownX) > nSlop || Math.abs(y - mDownY) > nSlop) {
					// a drag is no click: the view's press is dropped
					mDragging = true;
					v.setPressed(false);
					v.cancelLongPress();
				}
			}
			if (mDragging) {
				float fZoom = mState.getZoom();
				mState.setPanX(mState.getPanX() - (x - mX) / (v.getWidth() * fZoom));
				mState.setPanY(mState.getPanY() - (y - mY) / (v.getHeight() * fZoom));
				mState.notifyObservers();
			}
			mX = x;
			mY = y;
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			return mDragging;
		}
		return false;
	}
}
