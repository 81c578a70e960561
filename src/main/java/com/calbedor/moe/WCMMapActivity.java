/*
 * Shows up to three map locations of a channel as tabs, each hosting a map activity centred on one
 * position. A worker thread refreshes the channel's map.xml from the server when the device is
 * online and the local copy is out of date. It then parses the local copy with MapInfoHelper and
 * posts the list as message 1. The handler is created on the main thread in onCreate before the
 * worker starts. It turns each entry into a tab and hides the tab bar when there is only one
 * entry.
 */
package com.calbedor.moe;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.moe.manage.MapInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.moe.manage.UpdateTimeManage;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.MapInfo;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.io.File;
import java.util.List;

public class WCMMapActivity extends TabActivity {
	private Channel m_oChannel;
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;
	private int m_nChannelId = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		m_oLayoutInflater = LayoutInflater.from(this);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		m_nChannelId = bundle.getInt("ChannelId");
		ChannelService channelService = new ChannelService(getApplicationContext());
		try {
			m_oChannel = channelService.findById(m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initHead();
		initHandler();
		initTabs();
		ActivityManager.getInstance().addActivity(this);
    }
	
	private void initTabs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ChannelService channelService = new ChannelService(getApplicationContext());
				List oList = null;
				try {
					channelService.findById(m_nChannelId);
				} catch (Exception e) { 
					e.printStackTrace();
				}
				boolean bIsLoadFromServer=false;
				try {
					// map.xml is appended directly to the server channel path but joined with
					// File.separator to the local one.
					String sServerUrl=channelService.getServerChannelPath(m_nChannelId)+"map.xml";
					String sChannelLocalPath=channelService.getLocalChannelPath(m_nChannelId);
					String sLocalUrl=sChannelLocalPath+File.separator+"map.xml";
					String sServerUpdateTime = "";
					// The server is consulted only when offline mode is off and the network check
					// passes; otherwise the cached local map.xml is parsed as it is.
					if(!SysSettingHelper.isOffline(WCMMapActivity.this) && Tool.checkNetWork(getApplicationContext())){
						//从服务器加载数据
						if(!FileHelper.fileExists(sLocalUrl)){
							// With no local copy, the server time is not fetched here, so
							// sServerUpdateTime stays empty until after the download.
							bIsLoadFromServer=true;
						}else{
							String sLocalUpdateTime=UpdateTimeManage.getLocalUpdateTime(sChannelLocalPath+File.separator+UpdateTimeManage.UPDATE_TIME_FILE
);
							sServerUpdateTime=UpdateTimeManage.getChannelServerUpdateTime(getApplicationContext(), m_nChannelId);
							bIsLoadFromServer=UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
						}
						if(bIsLoadFromServer){
							
							// HttpClient.post saves the server file to the local path, and only a
							// true result writes the update time file.
							if(HttpClient.post(sServerUrl, sLocalUrl)){
								if(StringHelper.isEmpty(sServerUpdateTime)){
									sServerUpdateTime=UpdateTimeManage.getChannelServerUpdateTime(getApplicationContext(), m_nChannelId);
								}
								FileHelper.writeFile(sChannelLocalPath+File.separator+UpdateTimeManage.UPDATE_TIME_FILE
, sServerUpdateTime, "utf-8");
							}
						}
					}
				  // Parsing runs whether or not anything was downloaded. Any exception is
				  // swallowed, which leaves oList null, and the handler reports that with a toast.
				  oList = MapInfoHelper.getMapInfo(getApplicationContext(),sLocalUrl);
				} catch (Exception e) {
				}
				
				Message localMessage = handler.obtainMessage(1);
				localMessage.obj = oList;
				handler.sendMessage(localMessage);
			}
		}).start();
	}

	protected void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					TabHost tabHost = getTabHost();
					List mapinfos=(List) msg.obj;
					if(mapinfos!=null && mapinfos.size()!=0){
						try {
							int size=mapinfos.size();
							// Caps the tabs at three; five map infos, for example, give tabs for
							// entries 0 to 2.
							if(size>3){
								size=3;
							}
							for (int i = 0; i < size; i++) {
								MapInfo mapInfo = (MapInfo) mapinfos.get(i);
								String sName = mapInfo.getMapName();
								String sPosition=mapInfo.getMapPosition();
								String sTitle=mapInfo.getTitle();
								Intent intent = new Intent().setClass(WCMMapActivity.this,BaiduMapsActivity.class);
								// The position must read latitude,longitude: for 39.9,116.4 the
								// map gets latitude 39.9 and longitude 116.4. A malformed entry
								// throws, is logged, and stops any further tabs from being added.
								String[] aPosition=sPosition.split(",");
								intent.putExtra("title", sTitle);
								intent.putExtra("latitude", Double.parseDouble(aPosition[0]));
								intent.putExtra("longitude", Double.parseDouble(aPosition[1]));
								TabHost.TabSpec tabSpec = tabHost.newTabSpec(sName).setIndicator(getTitleView(sName)).setContent(intent);
								tabHost.addTab(tabSpec);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						tabHost.setCurrentTab(0);
						// With a single map entry the tab bar is hidden, so only the map shows.
						if(mapinfos.size()==1){
							tabHost.getTabWidget().setVisibility(View.GONE);
						}
					}else{
						Toast.makeText(getApplicationContext(), "没有得到任何地图信息", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	
	private View getTitleView(String _name) {
		View v = m_oLayoutInflater.inflate(R.layout.text_bottom_tab, null);
		TextView tabTitle = (TextView) v.findViewById(R.id.tab_title);
		tabTitle.setText(_name);
		return v;
	}
	
	private void initHead() {
		CMyTextView headText = (CMyTextView) findViewById(R.id.header_title);
		int maxlength = headText.getMaxLength();
		String sName = m_oChannel.getName();
		headText.setText(CMyTextView.filterString(sName, maxlength));//默认最大显示长度
		ImageView logoview = (ImageView) findViewById(R.id.logo);
		logoview.setImageResource(R.drawable.return_btn_press);
		// The logo image acts as a back button that finishes this activity.
		logoview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					WCMMapActivity.this.finish();
			}
		});
	}
}
