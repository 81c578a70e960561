/*
 * Renders one Document per list row as its title and creation time, reusing a recycled row view
 * when the list supplies one.
 */
package com.calbedor.listtype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.persistent.Document;

import java.util.List;

public class NormalList extends BaseListTypeHandler{
	
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		Document data = (Document)_dataList.get(position);
		
		View v = convertView;
		// A null convertView means no recycled row exists, so the item layout is inflated; a
		// non-null one is refilled in place, so both text fields are overwritten on every call.
		if (v == null) {
			v = inflater.inflate(R.layout.normallist_item_layout, parent, false);
		}
		
		TextView docTitle= (TextView) v.findViewById(R.id.doc_title);
		String sTitle = data.getTitle();
		
		TextView releaseTime=(TextView) v.findViewById(R.id.doc_release_time);
		
		docTitle.setText(sTitle);
		releaseTime.setText(data.getCrTime());
		return v;
	}
}
