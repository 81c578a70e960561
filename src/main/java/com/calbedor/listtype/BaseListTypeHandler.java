/*
 * Default behaviour for list type handlers: a plain document ListView with a footer "more" item,
 * item clicks bound and pages of AppConstants.DOC_PAGE_SIZE. setContext must be called first,
 * because it stores the Context and creates the AsyncImageLoader that getDataList and subclass
 * getView methods use. getView, getCount, getItem and getTopHeadView return null or zero here
 * until a subclass overrides them. ListTypeHelper creates handlers and calls setContext on each.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.AsyncImageLoader;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Extenders请继承该类
 */
public abstract class BaseListTypeHandler implements IListTypeHandler {

	/**
	 * Null until setContext runs; the service queries and the image loader both depend on it.
	 */
	protected Context m_oContext = null;
	protected AsyncImageLoader asyncImageLoader;

	public void setContext(Context _context) {
		m_oContext = _context;
		// A new loader is created on each setContext call, bound to the Context just given.
		asyncImageLoader = new AsyncImageLoader(m_oContext);
	}

	/**
	 * 显示文档列表时需要实现该方法
	 */
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		return null;
	}

	/**
	 * 默认显示在ListView中，如果不需要显示在ListView中则请重写该方法
	 */
	public boolean showList() {
		return true;
	}

	/**
	 * 列表数据类型，特殊的列表需重写此方法
	 */
	public int getListDataType() {
		return AppConstants.OBJ_TYPE_DOCUMENT;
	}

	/**
	 * 需要特殊的listview头部需重写此方法
	 */
	public Object[] getTopHeadView(List _dataList, Activity _appActivity,
			int _channelId) {
		return null;
	}

	/**
	 * 默认的查询处理
	 */
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		// Starts as an empty list so that a failing query returns an empty list rather than null.
		List data = new ArrayList();
		DocumentService documentService = new DocumentService(m_oContext);
		try {
			data = documentService.queryDocuments(_channelId, _pageIndex,
					_dataRequestMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 如果对显示的AbsListView进行重新处理（修改样式等），调用该方法
	 */
	public void preparedView(Context _context, AbsListView _currListview) {
		((ListView) _currListview).setDivider(_context.getResources()
				.getDrawable(R.drawable.list_divider_line));
		// The list view is cast to ListView before this, so this default only suits handlers whose
		// showList is true; grid handlers override it.
		_currListview.setSelector(R.drawable.listview_selector);
		_currListview.setBackgroundResource(R.color.content_bg);
	}

	/**
	 * 加载第一页数据时，最终返回数据的Size
	 */
	public int getFirstPageSize() {
		return AppConstants.DOC_PAGE_SIZE;
	}

	/**
	 * 特殊的列表需对其数量进行处理，即数据+Item的个数
	 */
	public int getCount(List _dataList) {
		return 0;
	}

	/**
	 * 加载更多的Item是在Listview的内部还是在外部(FootView)
	 */
	public boolean isAddMoreViewInFoot() {
		return true;
	}

	/**
	 * 是否需要为Item上设置相应的事件
	 */
	public boolean isBindItemClick() {
		return true;
	}

	/**
	 * 特殊的列表需重写此方法，对其Item相关数据源处理（Item数量偏移等）
	 */
	public Object getItem(List _dataList, int _position) {
		return null;
	}

}
