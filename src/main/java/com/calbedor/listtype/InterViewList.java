/*
 * Renders interview documents as rows with a subject, a guest, a time and a full-width picture.
 * getView reads the guest and time from the document's params map under "people" and "st", builds
 * a sized image URL through Tool.getSpecialImageUrl and loads it with asyncImageLoader.
 * setImageView then fits each bitmap to the screen width minus 16 dp, keeping its aspect ratio.
 * setImageView casts m_oContext to Activity, so setContext must be given an Activity.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.ImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.util.List;
import java.util.Map;

public class InterViewList extends BaseListTypeHandler {

	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		Document data = (Document) _dataList.get(position);
		Map docParams = data.getParams();

		View v = convertView;
		// This holder is only filled for a newly inflated row; a recycled row replaces it with the
		// holder stored in its tag.
		ViewHolder viewHolder = new ViewHolder();
		if (v == null) {
			v = inflater.inflate(R.layout.interview_item_layout, parent, false);
			viewHolder.subject = (TextView) v.findViewById(R.id.subject_value);
			viewHolder.guest = (TextView) v.findViewById(R.id.guest_value);
			viewHolder.time = (TextView) v.findViewById(R.id.time_value);
			viewHolder.image = (ImageView) v.findViewById(R.id.image);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.subject.setText(data.getTitle());
		viewHolder.guest.setText((String) docParams.get("people"));
		viewHolder.time.setText((String) docParams.get("st"));

		ImageView imageView = viewHolder.image;
		// The placeholder goes in first, so a recycled row does not show the previous interview's
		// picture.
		imageView.setImageResource(R.drawable.imageswitcher_default);

		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), AppConstants.SIZE_INTERVIEWLIST_BIG);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Resets the view to full width and wrap content, undoing any fixed size that setImageView
		// set on this view for an earlier row.
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		imageView.setLayoutParams(params);
		if (!StringHelper.isEmpty(sImageUrl)) {
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, _channelId,
					imageView, new ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap,
								View imageView, String imageUrl) {
							if (imageBitmap != null) {
								// The bitmap is applied only when the view's tag still equals this
								// URL; a result for a URL that no longer matches is dropped.
								if (imageUrl.equals(imageView.getTag()
										.toString())) {
									setImageView((ImageView) imageView,
											imageBitmap);
								}
							}
						}
					});

			if (image != null) {
				setImageView(imageView, image);
			}
		}
		return v;
	}

	private void setImageView(ImageView imageView, Bitmap bitmap) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) m_oContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Available width is the screen width less 16 dp; for example, on a 1080 px screen at
		// density 3 this is 1080 - 48 = 1032 px.
		int width = dm.widthPixels - DensityUtil.dip2px(m_oContext, 16);
		// Bitmaps no wider than the available width are shown at their own size, with the layout
		// left at wrap content.
		if (width < bitmap.getWidth()) {
			// The height keeps the aspect ratio; multiplying before dividing limits integer
			// rounding. For example, a 2064 x 1000 bitmap at width 1032 gives 1000 * 1032 / 2064 =
			// 500.
			int height = bitmap.getHeight() * width / bitmap.getWidth();

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = width;
			params.height = height;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			bitmap = Tool.getScaleBitmap(bitmap, width, height);
		}

		imageView.setImageBitmap(bitmap);
	}

	private class ViewHolder {
		private TextView subject;
		private TextView guest;
		private TextView time;
		private ImageView image;
	}

}
