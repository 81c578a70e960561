package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

/**
 * What a list type handler does for ListBaseActivity and CommonAdapter; extend
 * BaseListTypeHandler rather than implementing it directly.
 */
public interface IListTypeHandler {

	void setContext(Context _context);

	View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position,
			List _dataList, int _channelId);

	boolean showList();

	int getListDataType();

	Object[] getTopHeadView(List _dataList, Activity _appActivity, int _channelId);

	List getDataList(int _channelId, int _pageIndex, int _dataRequestMode);

	void preparedView(Context _context, AbsListView _currListview);

	int getFirstPageSize();

	int getCount(List _dataList);

	boolean isAddMoreViewInFoot();

	boolean isBindItemClick();

	Object getItem(List _dataList, int _position);
}
