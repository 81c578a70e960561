package com.calbedor.moe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.listtype.NormalList;

import java.util.List;

/**
 * Adapter of the channel lists and grids: the rows come from the list type's handler
 * (list_type_config.xml), which may also change the count and the item of a position.
 */
public class CommonAdapter extends BaseAdapter {
	private Context m_oContext;
	private List m_oDataList;
	private int m_nChannelId;
	private BaseListTypeHandler m_oHandler;

	public CommonAdapter(Context _context, List _data, String _listType, int _channelId) {
		m_oContext = _context;
		m_oDataList = _data;
		m_nChannelId = _channelId;
		try {
			m_oHandler = ListTypeHelper.getListItemHandler(_context, _listType);
		} catch (Exception e) {
			e.printStackTrace();
			// the config could not be read: plain rows
			m_oHandler = new NormalList();
			m_oHandler.setContext(_context);
		}
	}

	/** Appends a data item (next page). */
	public void addItem(Object _item) {
		m_oDataList.add(_item);
	}

	/** Number of data items, whatever rows the handler adds. */
	public int getRealCount() {
		return m_oDataList.size();
	}

	public int getCount() {
		int nCount = m_oHandler.getCount(m_oDataList);
		return nCount > 0 ? nCount : m_oDataList.size();
	}

	public Object getItem(int position) {
		Object item = m_oHandler.getItem(m_oDataList, position);
		return item != null ? item : m_oDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return m_oHandler.getView(LayoutInflater.from(m_oContext), convertView, parent,
				position, m_oDataList, m_nChannelId);
	}
}
