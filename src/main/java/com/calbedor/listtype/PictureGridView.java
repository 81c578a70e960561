/*
 * Lays out picture Documents two per list row, so each adapter position maps to a pair of data
 * items. getCount and getItem define that pairing and add a placeholder Document with id "-1"
 * after the last real item. fillData shows the placeholder as a more tile only when at least a
 * full page is loaded. Tiles handle their own clicks through one listener that reads the tile's
 * tag, so list item clicks and the footer more button are turned off.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.moe.ListBaseActivity;
import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.persistent.ItemViewHolder;
import com.calbedor.persistent.ViewHolder;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureGridView extends BaseListTypeHandler {
	@Override
	public void preparedView(Context _context,AbsListView _listview){
		((ListView)_listview).setDivider(null);
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		// The ViewHolder is created and tagged once per inflated row, with the shared listener
		// bound to both tiles, so recycled rows only need fillData.
		ViewHolder holder;
		if (convertView!=null){
			holder=(ViewHolder)convertView.getTag();
		}else{
			holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.pic_gridview_item_layout, null);
			
			holder.itemHolder1.item = convertView.findViewById(R.id.picture_item1);
			holder.itemHolder1.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder1.imageView = (ImageView)holder.itemHolder1.item.findViewById(R.id.grid_item_img);
			holder.itemHolder1.textView = (TextView)holder.itemHolder1.item.findViewById(R.id.grid_item_title);
			
			holder.itemHolder2.item = convertView.findViewById(R.id.picture_item2);
			holder.itemHolder2.item.setOnClickListener(itemViewOnClick);
			holder.itemHolder2.imageView = (ImageView)holder.itemHolder2.item.findViewById(R.id.grid_item_img);
			holder.itemHolder2.textView = (TextView)holder.itemHolder2.item.findViewById(R.id.grid_item_title);
			
			convertView.setTag(holder);
		}
		Document[] doc= (Document[]) getItem(_dataList,position);
		int datasize = _dataList.size();
		
		fillData(doc[0],holder.itemHolder1, true, _channelId, datasize);
		fillData(doc[1],holder.itemHolder2, true, _channelId, datasize);
		
		return convertView;
	}

	/**
	 * Each tile starts hidden and always gets the Document as its tag, which itemViewOnClick
	 * reads; a null Document leaves the tile hidden.
	 */
	private void fillData(Document picDocument,ItemViewHolder holder, boolean enabled, int channelId, int datasize) {
		//初始化隐藏
		holder.item.setVisibility(View.GONE);
		holder.item.setTag(picDocument);
		if(picDocument!=null){
			// Real items get their title trimmed to the text view's max length and a
			// center-cropped picture, starting from the default drawable so a recycled tile does
			// not show an old picture.
			if(picDocument.getId()!=-1){
				holder.item.setVisibility(View.VISIBLE);
				CMyTextView textView=(CMyTextView)holder.textView;
				String str=picDocument.getTitle();
				int maxlength = textView.getMaxLength();
				textView.setText(CMyTextView.filterString(str,maxlength));
				
				ImageView imageView=holder.imageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.piclist_default);
				String sImageUrl = Tool.getSpecialImageUrl(picDocument.getIcon(),AppConstants.SIZE_PIC_LIST);
				if(!StringHelper.isEmpty(sImageUrl)){
					Bitmap image=asyncImageLoader.loadBitmap(sImageUrl, channelId, imageView, new MyImageCallback());
					if(image!=null){
						imageView.setImageBitmap(image);
					}
				}
			}else{
				if(datasize >= AppConstants.DOC_PAGE_SIZE){//只有数据至少一页时才展示更多
					holder.item.setVisibility(View.VISIBLE);
					//fill data
					holder.textView.setText("");
					// The placeholder tile shows the more picture stretched with FIT_XY and an
					// empty title.
					holder.imageView.setImageResource(R.drawable.picture_more);
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}else{
					holder.item.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private View.OnClickListener itemViewOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Document picDoc = (Document)v.getTag();
			// Ids above zero open the detail page; the placeholder's id of -1 falls through to the
			// activity's more handler. Both casts require the context to be a ListBaseActivity.
			if(picDoc.getId()>0){
				((ListBaseActivity)m_oContext).openDocDetailPage(picDoc);
			}else{//进入更多列表页
				((ListBaseActivity)m_oContext).listMoreBtnOnClick(v);
			}
		}
	};

	@Override
	public Object getItem(List dataList, int position) {
		// Row position p covers data indexes 2p and 2p+1. With 3 items, row 0 gets items 0 and 1,
		// and row 1 gets item 2 plus a placeholder because item 2's id is above zero. With 2
		// items, row 1 starts at index 2, equal to the size, so it gets a placeholder and a null
		// second slot.
		Document[] doc=new Document[2];
		int index = position+position;
		if(index < dataList.size()){
			doc[0] = (Document)dataList.get(index);
		}else if(index == dataList.size()){
			doc[0] = newVirtualDocument();
		}else{
			doc[0] = null;
			doc[1] = null;
			return doc;
		}
		
		index++;
		if(index < dataList.size()){
			doc[1] = (Document)dataList.get(index);
		}else if((doc[0]).getId() > 0){
			doc[1] = newVirtualDocument();
		}else{
			doc[1] = null;
		}
		return doc;
	}
	
	/**
	 * Builds a Document whose params hold only id "-1", the marker that fillData and the click
	 * listener treat as the more tile.
	 */
	private Document newVirtualDocument(){
		Document doc = new Document();
		Map docParams = new HashMap();
		docParams.put("id", "-1");
		doc.setParams(docParams);
		return doc;
	}

	@Override
	public int getCount(List _dataList) {
		int count;
		if(_dataList == null || _dataList.size()==0){
			count=0;
		}else{
			// Adding 2 before halving leaves room for the placeholder: 4 items give 3 rows, and 5
			// items also give 3 rows.
			count=(_dataList.size() + 2)/2;
		}
		return count;
	}

	@Override
	public boolean isAddMoreViewInFoot() {
		return false;//更多按钮作为一项展示在列表中不放在列表底下
	}
	
	@Override
	public boolean isBindItemClick() {
		return false;//item不绑定列表的点击事件。grid view 自己处理点击事件
	}
	
	/**
	 * Queries documents for the channel and page through DocumentService; any exception is printed
	 * and an empty list is returned.
	 */
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode){
		List data=new ArrayList();
		DocumentService documentService=new DocumentService(m_oContext);
		try {
			data=documentService.queryDocuments(_channelId, _pageIndex, _dataRequestMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
