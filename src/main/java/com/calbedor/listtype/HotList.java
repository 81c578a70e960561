/*
 * Renders documents as a ranked list: each row shows the title, the creation time and a rank
 * number, and the first three rows get a distinct badge background.
 */
package com.calbedor.listtype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.persistent.Document;

import java.util.List;

public class HotList extends BaseListTypeHandler {
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position, List _dataList,
			int _channelId) {
		Document data = (Document) _dataList.get(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.hotlist_item_layout, parent, false);
		}
		TextView docTitle = (TextView) v.findViewById(R.id.doc_title);
		TextView releaseTime = (TextView) v.findViewById(R.id.doc_release_time);
		TextView docNumView = (TextView) v.findViewById(R.id.item_num);

		docTitle.setText(data.getTitle());
		releaseTime.setText(data.getCrTime());
		// Ranks are 1-based, so position 0 shows "1".
		docNumView.setText(String.valueOf(position + 1));
		// Positions 0 to 2, that is ranks 1 to 3, get the top-three badge. Both branches set a
		// background, so a recycled row never keeps the wrong one.
		if (position < 3)
			docNumView.setBackgroundResource(R.drawable.hot_list_ic_topthree);
		else
			docNumView.setBackgroundResource(R.drawable.hot_list_ic);
		return v;
	}

}
