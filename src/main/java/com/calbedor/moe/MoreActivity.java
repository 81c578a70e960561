/*
 * A "More" menu list with five rows, built from the list_more string array and the matching
 * m_icons drawables. A row click is dispatched by position to settings, cache clearing, about,
 * sharing by SMS or exit, each through Tool except sharing. The activity registers itself with
 * ActivityManager.
 */
package com.calbedor.moe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.util.Tool;

/**
 * 更多
 */
public class MoreActivity extends TRSActivity {
	private int m_nClearCacheDataMode = 0;
	private String[] m_list;
	private int[] m_icons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_more);
		
		// Rows pair with m_icons by index: getView reads m_icons[position] for every entry of
		// m_list, so the array may hold at most five items.
		m_list = getResources().getStringArray(R.array.list_more);
		
		m_icons = new int[] {
    		R.drawable.setting_icon,
    		R.drawable.clear_icon,
    		R.drawable.about_icon,
    		R.drawable.share_icon,
    		R.drawable.exit_icon
		};
		
    	ListView listView = (ListView)findViewById(R.id.list);
    	listView.setAdapter(new MyAdapter(this));
    	listView.setOnItemClickListener(onItemClickListener);
    	ActivityManager.getInstance().addActivity(this); 
	}
	
	/**
	 * 更多选项侦听器
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions follow the order of the list_more array, so reordering that array needs
			// this switch reordered too.
			switch(position) {
			case 0: //设置
				Tool.setting(MoreActivity.this);
				break;
			case 1: //清除缓存
				Tool.clearCacheData(MoreActivity.this);
				break;
			case 2: //关于
				Tool.showAbout(MoreActivity.this);
				break;
			case 3: //免费分享
				try {
					// A null config value is replaced by a notice telling the user that the server
					// has no shareable apk address and asking them to type it in.
					String apkurl = ServerConfigInfoHelper.getConfigInfo(MoreActivity.this, "apkurl");
					if(apkurl == null)
						apkurl = "服务器端没有可分享的apk地址，请手动输入。";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("sms_body", apkurl); 
					// This type opens the SMS composer with sms_body prefilled; a failure to start
					// it, such as no handler, is caught and printed.
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4: //退出
				Tool.exit(MoreActivity.this);
				break;
			}
		}
	};
	
	private class MyAdapter extends BaseAdapter {
		private Context mContext;
		
		public MyAdapter(Context _context) {
			mContext = _context;
		}
		
		@Override
		public int getCount() {
			return m_list.length;
		}

		@Override
		public Object getItem(int position) {
			return m_list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored; passing parent with
			// false supplies layout params without attaching the row.
			View v = ((LayoutInflater) mContext.getSystemService(
		    		Context.LAYOUT_INFLATER_SERVICE)).inflate(
			        	R.layout.list_item_more, parent, false);
			ImageView icon = (ImageView)v.findViewById(R.id.more_item_icon);
			TextView label = (TextView)v.findViewById(R.id.more_item_name);
			icon.setImageResource(m_icons[position]);
			label.setText(m_list[position]);
			return v;
		}
	 }
}
