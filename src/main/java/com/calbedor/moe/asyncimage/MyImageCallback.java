package com.calbedor.moe.asyncimage;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the loaded bitmap in the ImageView, unless the view has been given another url since
 * (recycled list rows).
 */
public class MyImageCallback implements ImageCallback {

	public void imageLoaded(Bitmap bitmap, View view, String imageUrl) {
		if (bitmap != null && view instanceof ImageView && imageUrl.equals(view.getTag())) {
			((ImageView) view).setImageBitmap(bitmap);
		}
	}
}
