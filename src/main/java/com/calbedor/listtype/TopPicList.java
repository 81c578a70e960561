/*
 * Splits a channel's documents into a top gallery header and ordinary picture-title rows.
 * getTopHeadView takes the leading documents marked top, builds a GuideGallery with one indicator
 * dot per picture and reports how many items it used. getView renders the remaining rows like a
 * picture-title list. getDataList strips leading top documents from pages after the first, so only
 * the first page feeds the header.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.moe.adapter.ImageSwitcherAdapter;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.widget.GuideGallery;

import java.util.ArrayList;
import java.util.List;

public class TopPicList extends BaseListTypeHandler {
	/**
	 * Filled by getTopHeadView with the documents shown in the gallery; it is replaced by a new
	 * list on each call.
	 */
	public List topPicDataList;
	public GuideGallery images_ga;

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		Document data = (Document) _dataList.get(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.textpiclist_item_layout, parent,
					false);
		}

		TextView tv = (TextView) v.findViewById(R.id.doc_title);
		tv.setText(data.getTitle());

		TextView datetv = (TextView) v.findViewById(R.id.doc_date);
		datetv.setText(data.getCrTime());

		TextView desctv = (TextView) v.findViewById(R.id.desc_title);
		desctv.setText(data.getAbstract());

		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		imageView.setImageResource(R.drawable.piclistview_default);

		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), AppConstants.SIZE_PIC_TITLE_LIST);
		if (!StringHelper.isEmpty(sImageUrl)) {
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, _channelId,
					imageView, new MyImageCallback());
			if (image != null) {
				imageView.setImageBitmap(image);
			}
		}
		return v;
	}

	@Override
	public Object[] getTopHeadView(List _dataList, Activity _appActivity,
			int _channelId) {
		topPicDataList = new ArrayList();
		int nUsedSize = 0;
		int i;
		// Collects documents while their "top" param equals "1", stopping at the first that does
		// not, at MAINPAGE_TOPPIC_SIZE or at the end of the list; only a leading run counts, so a
		// top item after an ordinary one is not taken.
		for (i = 0; (i < AppConstants.MAINPAGE_TOPPIC_SIZE)
				&& (i <= _dataList.size() - 1); i++) {
			Document doc = (Document) _dataList.get(i);
			if (!"1".equals(doc.getParams().get("top"))) {
				break;
			}
			topPicDataList.add(doc);
			nUsedSize++;
		}

		LayoutInflater inflaterHeadView = (LayoutInflater) _appActivity
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View picLayout = inflaterHeadView.inflate(R.layout.imageswitcher, null,
				false);
		images_ga = (GuideGallery) picLayout
				.findViewById(R.id.image_wall_gallery);

		ImageSwitcherAdapter imageAdapter = new ImageSwitcherAdapter(
				topPicDataList, _appActivity, _channelId);
		images_ga.setAdapter(imageAdapter);

		LinearLayout pointLinear = (LinearLayout) picLayout
				.findViewById(R.id.gallery_point_linear);
		// Adds one dot per gallery item, with the first drawn as current.
		for (i = 0; i < topPicDataList.size(); i++) {
			ImageView pointView = new ImageView(_appActivity);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.feature_point);
			}
			pointLinear.addView(pointView);
		}
		// Returns the count of list items consumed by the header and the inflated header layout,
		// in that order.
		return new Object[] { nUsedSize, picLayout };
	}

	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List data = super.getDataList(_channelId, _pageIndex, _dataRequestMode);
		// Page 0 is returned unchanged for the header; on later pages the leading run of top
		// documents is counted and removed from the front, so a page starting with two top items
		// loses those two.
		if (_pageIndex > 0) {
			// count leading top documents
			int ntop = 0;
			int len = data.size();
			for (int i = 0; i < len; i++) {
				if (!"1".equals(((Document) data.get(i)).getParams().get("top")))
					break;
				ntop++;
			}
			// remove top data
			for (int j = 0; j < ntop; j++) {
				data.remove(0);
			}
			return data;
		}
		return data;
	}

}
