package com.calbedor.moe.imagezoom;

import java.util.Observable;

/**
 * Zoom and pan of an ImageZoomView. The setters mark the state changed; notifyObservers() then
 * redraws the views observing it.
 * <p>
 * Pan is the point of the view shown at its centre, as a fraction of the view size at zoom 1
 * (0.5, 0.5 = centred).
 */
public class ImageZoomState extends Observable {
	/** Smallest zoom the zoom-out button can reach. */
	public static final float MIN_ZOOM = 0.25f;

	private float mZoom = 1.0f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		float fZoom = Math.max(zoom, MIN_ZOOM);
		if (fZoom != mZoom) {
			mZoom = fZoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
