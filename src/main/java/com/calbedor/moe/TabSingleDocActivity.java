/*
 * Shows one parent channel as a row of text tabs, one per child channel, each opening that child's
 * newest document in DocumentDetailActivity. onCreate reads the parent channel id from the
 * launching intent and loads that channel for the header. It then creates the handler and starts a
 * worker thread that fetches the child channels. The worker passes the list to the handler as
 * message 1, so the tabs are added on the main thread that created the handler.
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

import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.view.CMyTextView;

import java.util.List;

public class TabSingleDocActivity extends TabActivity{
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;
	private int m_nChannelId = 0;
	private Channel m_oChannel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabsingledoc_layout);
		m_oLayoutInflater = LayoutInflater.from(this);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an int extra named ChannelId; it is kept in a field so
		// the worker thread in initTabs can read it.
		m_nChannelId = bundle.getInt("ChannelId");
		ChannelService channelService = new ChannelService(getApplicationContext());
		try {
			m_oChannel = channelService.findById(m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initHead();
		// initHandler must run before initTabs, because the worker thread posts through the
		// handler field and would find it null otherwise.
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
					// A failed lookup leaves oList null; the message is still sent, so the handler
					// can report the failure with a toast.
					oList = channelService.getChildren(m_nChannelId);
				} catch (Exception e) {
					e.printStackTrace();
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
					List childrenChannels=(List) msg.obj;
					if(childrenChannels!=null && childrenChannels.size()!=0){
						DocumentService documentService=new DocumentService(getApplicationContext());
						try {
							for (int i = 0; i < childrenChannels.size() ; i++) {
								// Caps the tabs at the first five children: indices 0 to 4 pass,
								// and index 5 breaks out of the loop.
								if(i>4){
									break;
								}
								Channel channel = (Channel) childrenChannels.get(i);
								// Asks for one document starting at offset 0. A child with an
								// empty result gets no tab, so fewer than five tabs can appear.
								List docList=documentService.queryDocuments(channel.getId(), 0, 1);
								if(docList.size()!=0){
									Document doc=(Document)docList.get(0);
									String sName = channel.getName();
									Intent intent = new Intent().setClass(TabSingleDocActivity.this,DocumentDetailActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("channelid", channel.getId());
									bundle.putInt("docid", doc.getId());
									bundle.putString("docurl", doc.getUrl());
									bundle.putBoolean("showotherinfo", false);
									intent.putExtras(bundle);
									// The child's name serves both as the tab tag and as the
									// indicator text.
									TabHost.TabSpec tabSpec = tabHost.newTabSpec(sName).setIndicator(getTitleView(sName)).setContent(intent);
									tabHost.addTab(tabSpec);
								}
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "加载信息失败", Toast.LENGTH_SHORT).show();
							// This break leaves the switch, so after a failure setCurrentTab is
							// skipped and any tabs already added stay.
							break;
						}
						tabHost.setCurrentTab(0);
					}else{
						Toast.makeText(getApplicationContext(), "没有得到任何分类信息", Toast.LENGTH_SHORT).show();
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
		CMyTextView headText
 = (CMyTextView) findViewById(R.id.header_title);
		// The channel name is shortened by CMyTextView.filterString to the header view's own max
		// length before it is shown.
		int maxlength = headText.getMaxLength();
		String sName = m_oChannel.getName();
		headText.setText(CMyTextView.filterString(sName, maxlength));// 默认最大显示长度
		ImageView logoview = (ImageView) findViewById(R.id.logo);
		logoview.setImageResource(R.drawable.return_btn_press);
		// The logo image doubles as a back button that finishes this activity.
		logoview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					TabSingleDocActivity.this.finish();
			}
		});
	}
}
