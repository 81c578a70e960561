/*
 * Shows documents rather than channels in a grid. It keeps the base class's document query and
 * data type, sets showList to false and a 100 dp column width, and fills each tile with the
 * document title and icon. Item clicks stay bound, as in the base class.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;

import java.util.List;

public class DocGridView extends BaseListTypeHandler {

	public void preparedView(Context _context, AbsListView _gridview) {
		((GridView) _gridview).setColumnWidth(DensityUtil.dip2px(_context, 100));
		_gridview.setBackgroundResource(R.color.content_bg);

	}

	/**
	 * 非列表形式，采用GridView
	 */
	public boolean showList() {
		return false;
	}

	public boolean isBindItemClick() {
		return true;
	}

	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {

		View v = convertView;
		// A recycled tile is reused; a new one is inflated only for a null convertView.
		if (v == null) {
			v = inflater.inflate(
					R.layout.doc_gridview_item_layout, parent,
					false);
		}
		Document doc = (Document) _dataList.get(position);
		TextView tv = (TextView) v.findViewById(R.id.doc_grid_item_name);
		ImageView img = (ImageView) v.findViewById(R.id.doc_grid_item_ic);
		tv.setText(doc.getTitle());
		try {
			// The default thumbnail goes in first, so a recycled tile does not show the previous
			// document's icon.
			img.setImageResource(R.drawable.channel_thumb_default);
			String sImageUrl = doc.getIcon();
			if (!StringHelper.isEmpty(sImageUrl)) {
				// A non-null bitmap is shown immediately; otherwise the default thumbnail stays.
				Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,
						_channelId, img, new MyImageCallback());
				if (image != null) {
					img.setImageBitmap(image);
				}
			}
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while setting up the image makes getView return null for this position.
			v = null;
		}
		return v;
	}
}
