/*
 * Renders one Document per row with its title, creation time, abstract and a thumbnail sized for
 * picture-title lists.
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

public class PicTitleList extends BaseListTypeHandler{
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
		Document data = (Document)_dataList.get(position);
		
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.textpiclist_item_layout, parent, false);
		}
		
		TextView tv = (TextView) v.findViewById(R.id.doc_title);
		tv.setText(data.getTitle());
		
		TextView datetv = (TextView) v.findViewById(R.id.doc_date);
		datetv.setText(data.getCrTime());
		
		TextView desctv = (TextView) v.findViewById(R.id.desc_title);
		desctv.setText(data.getAbstract());

		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		// The default drawable is set before loading so a recycled row does not keep an earlier
		// item's picture; it stays when the sized URL is empty or the loader returns null.
		imageView.setImageResource(R.drawable.piclistview_default);
		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), AppConstants.SIZE_PIC_TITLE_LIST);
		if(!StringHelper.isEmpty(sImageUrl)){
			// The icon URL is first adapted by Tool.getSpecialImageUrl to the picture-title size;
			// only a non-null bitmap from the loader replaces the default here.
			Bitmap image=asyncImageLoader.loadBitmap(sImageUrl, _channelId, imageView, new MyImageCallback());
			if(image!=null){
				imageView.setImageBitmap(image);
			}
		}
		return v;
	}
}
