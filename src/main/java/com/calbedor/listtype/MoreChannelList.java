/*
 * Lists a channel's child channels by name in plain rows and keeps the load-more item inside the
 * list rather than in a footer. getDataList copies the children from ChannelService. For page
 * index 100000 it drops the first AppConstants.CHANNEL_NAV_SHOW_NUM children.
 */
package com.calbedor.listtype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class MoreChannelList extends BaseListTypeHandler {
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position, List _dataList,
			int _channelId) {
		Channel data = (Channel) _dataList.get(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.morechannellist_item_layout, parent, false);
		}
		TextView channelName = (TextView) v.findViewById(R.id.channel_name);
		channelName.setText(data.getName());
		return v;
	}

	public boolean isAddMoreViewInFoot() {
		return false;
	}

	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List data = new ArrayList();
		ChannelService channelService = new ChannelService(m_oContext);
		List childList = new ArrayList();
		try {
			// On failure childList stays empty and an empty list is returned.
			childList = channelService.getChildren(_channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int index = 0;
		// for this page index, skip the channels already shown in the navigation
		if (_pageIndex == 100000) {
			index = AppConstants.CHANNEL_NAV_SHOW_NUM;
		}
		// If the skip count is equal to or greater than the number of children, the loop does not
		// run and the result is empty.
		for (int i = index; i < childList.size(); i++) {
			data.add(childList.get(i));
		}
		return data;
	}
	
	public int getListDataType() {
		return AppConstants.OBJ_TYPE_CHANNEL;
	}
}
