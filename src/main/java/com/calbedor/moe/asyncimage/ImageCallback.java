package com.calbedor.moe.asyncimage;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Called on the main thread when AsyncImageLoader has loaded an image in the background.
 */
public interface ImageCallback {
	/**
	 * @param bitmap the image, null when it could not be loaded
	 * @param view the view given to the loader; its tag is the url it waits for now
	 * @param imageUrl the url that was loaded
	 */
	void imageLoaded(Bitmap bitmap, View view, String imageUrl);
}
