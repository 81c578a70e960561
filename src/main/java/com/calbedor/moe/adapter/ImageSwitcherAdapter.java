package com.calbedor.moe.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.moe.ListBaseActivity;
import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.AsyncImageLoader;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.util.StringHelper;

import java.util.List;

/**
 * Adapter of a GuideGallery. The base class shows Documents (the top pictures of a list: icon and
 * title) and opens a tapped one in the ListBaseActivity it was given; subclasses show other items
 * and override getView and onClickListener.
 */
public class ImageSwitcherAdapter extends BaseAdapter {
	protected List _docList;
	protected Context context;
	protected int channelId;
	protected AsyncImageLoader asyncImageLoader;

	public ImageSwitcherAdapter(List _data, Context _context, int _channelId) {
		this._docList = _data;
		this.context = _context;
		this.channelId = _channelId;
		this.asyncImageLoader = new AsyncImageLoader(_context);
	}

	public int getCount() {
		return _docList.size();
	}

	public Object getItem(int position) {
		return _docList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Document doc = (Document) _docList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.top_image_text, null);
			// one picture fills the gallery's width
			convertView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		TextView tv = (TextView) convertView.findViewById(R.id.top_text);
		tv.setText(doc.getTitle());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.top_image);
		imageView.setImageResource(R.drawable.imageswitcher_default);
		String sImageUrl = doc.getIcon();
		if (!StringHelper.isEmpty(sImageUrl)) {
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, channelId, imageView,
					new MyImageCallback());
			if (image != null) {
				imageView.setImageBitmap(image);
			}
		}

		// the list's indicator dots follow the picture being shown (they are found only while
		// the list header is in the activity's window)
		if (context instanceof ListBaseActivity
				&& ((Activity) context).findViewById(R.id.gallery_point_linear) != null) {
			((ListBaseActivity) context).changePointView(position % _docList.size());
		}
		return convertView;
	}

	/**
	 * A tap on the item at itemPosition: the base class opens the document's page.
	 */
	public void onClickListener(int itemPosition) {
		if (context instanceof ListBaseActivity) {
			((ListBaseActivity) context).openDocDetailPage((Document) _docList.get(itemPosition));
		}
	}
}
