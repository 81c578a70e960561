/*
 * Renders one Document per list row showing only its title, in a layout without a time field,
 * reusing a recycled row when one is given.
 */
package com.calbedor.listtype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.persistent.Document;

import java.util.List;

public class NormalList2 extends BaseListTypeHandler{

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		Document data = (Document)_dataList.get(position);
		
		View v = convertView;
		// Inflation happens only when no recycled view is passed; the title is then set
		// unconditionally, so a reused row never shows an earlier item's text.
		if (v == null) {
			v = inflater.inflate(R.layout.normallist_withouttime_item_layout, parent, false);
		}
		
		TextView docTitle= (TextView) v.findViewById(R.id.doc_title);
		String sTitle = data.getTitle();
		

		docTitle.setText(sTitle);

		return v;
	}

}
