/*
 * Shows the child channels of a channel as a grid of icon tiles instead of a document list.
 * getDataList asks ChannelService for the children, and showList and getListDataType mark the data
 * as channels shown in a GridView. preparedView fixes the column width at 80 dp, and getView fills
 * each tile with the channel name and icon.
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
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridView extends BaseListTypeHandler {
	
	/**
	 * 栏目及子栏目数据获取处理
	 */
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode){
		List data = new ArrayList();
		ChannelService channelService = new ChannelService(m_oContext);
		try {
			// Any failure leaves the empty list, so the grid shows no tiles.
			data = channelService.getChildren(_channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public void preparedView(Context _context, AbsListView _gridview){
		((GridView)_gridview).setColumnWidth(DensityUtil.dip2px(_context,80));
		_gridview.setBackgroundResource(R.color.content_bg);
	}
	
	/**
	 * 非列表形式，采用GridView
	 */
	public boolean showList(){
		return false;
	}
	
	/**
	 * 列表数据类型
	 */
	public int getListDataType() {
			return AppConstants.OBJ_TYPE_CHANNEL;
	}

	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId){
		View v = convertView;
		// A recycled tile is reused; a new one is inflated only when convertView is null.
		if (v == null) {
			v = inflater.inflate(
					R.layout.channel_gridview_item_layout, parent,
					false);
		}
		Channel chnl = (Channel) _dataList.get(position);
		TextView tv = (TextView) v.findViewById(R.id.chnl_grid_item_name);
		ImageView img = (ImageView) v.findViewById(R.id.chnl_grid_item_ic);
		tv.setText(chnl.getName());
		try {
			// The default thumbnail is set first, so a recycled tile does not keep the previous
			// channel's image while the new icon is pending.
			img.setImageResource(R.drawable.channel_thumb_default);
			String sImageUrl = chnl.getIcon();
			if (!StringHelper.isEmpty(sImageUrl)) {
				// A non-null result is shown at once; a null result leaves the default thumbnail,
				// with the ImageView and MyImageCallback passed to the loader.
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
