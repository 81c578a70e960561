/*
 * Renders one Document per row with its title, abstract and thumbnail in the layout without the
 * time field, filling a separate date view except for titles containing "简历".
 */
package com.calbedor.listtype;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.util.List;

public class PicTitleList2 extends BaseListTypeHandler{

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
Document data = (Document)_dataList.get(position);
		
		View v = convertView;
		if (v == null) {
			// Inflated only when no recycled row is given; every field below is reset on each
			// call, so reused rows carry nothing over.
			v = inflater.inflate(R.layout.textpiclist_withouttime_item_layout, parent, false);
		}
		
		TextView tv = (TextView) v.findViewById(R.id.doc_title);
		tv.setText(data.getTitle());
		
		// Titles containing "简历" show no date. For other titles, a null or empty creation time is
		// shown as "".
		if(data.getTitle().indexOf("简历") == -1){
			TextView dateText = (TextView) v.findViewById(R.id.date);
			if(data.getCrTime() == null || data.getCrTime().length() == 0){
				dateText.setText("");
			}else{
				dateText.setText(data.getCrTime());
			}
		}else{
			((TextView) v.findViewById(R.id.date)).setText("");
		}
		
		TextView desctv = (TextView) v.findViewById(R.id.desc_title);
		desctv.setText(data.getAbstract());

		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		// Starts from the default drawable, then swaps in a bitmap only when the size-adapted icon
		// URL is non-empty and the loader returns one immediately.
		imageView.setImageResource(R.drawable.piclistview_default);
		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), AppConstants.SIZE_PIC_TITLE_LIST);
		if(!StringHelper.isEmpty(sImageUrl)){
			Bitmap image=asyncImageLoader.loadBitmap(sImageUrl, _channelId, imageView, new MyImageCallback());
			if(image!=null){
				imageView.setImageBitmap(image);
			}
		}
		return v;
	}

}
