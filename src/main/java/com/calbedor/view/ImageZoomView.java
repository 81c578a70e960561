package com.calbedor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calbedor.moe.imagezoom.ImageZoomState;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap fitted into the view, scaled by the zoom and moved by the pan of an
 * ImageZoomState; redraws whenever the state notifies its observers.
 */
public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mRectDst = new RectF();
	private Bitmap mBitmap;
	private ImageZoomState mState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setImageZoomState(ImageZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int nViewW = getWidth();
		int nViewH = getHeight();
		float fZoom = mState.getZoom();
		// at zoom 1 the whole bitmap fits the view
		float fFit = Math.min((float) nViewW / mBitmap.getWidth(), (float) nViewH / mBitmap.getHeight());
		float fW = mBitmap.getWidth() * fFit * fZoom;
		float fH = mBitmap.getHeight() * fFit * fZoom;
		float fCenterX = nViewW / 2f - (mState.getPanX() - 0.5f) * nViewW * fZoom;
		float fCenterY = nViewH / 2f - (mState.getPanY() - 0.5f) * nViewH * fZoom;
		mRectDst.set(fCenterX - fW / 2, fCenterY - fH / 2, fCenterX + fW / 2, fCenterY + fH / 2);
		canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
	}
}
