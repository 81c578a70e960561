/*
 * Shows the news list for one channel, chosen by the "ChannelId" extra. It runs either as a
 * standalone screen with its own title bar or, when the "HostPage" extra is true, inside a parent
 * TabActivity whose refresh button and progress bar it borrows. onCreate binds the list, header,
 * grid and loading views kept by ListBaseActivity, looks up the channel, then calls initHandler,
 * initHead and setData in that order. m_bShowTitle, read from the extras, decides how the header,
 * the refresh button and the back key behave.
 */
package com.calbedor.moe;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;
import com.calbedor.widget.CMyRefreshListView;

/**
 * 单个新闻列表界面
 */
public class SingleListActivity extends ListBaseActivity{
	
	/**
	 * Stays null if the lookup in onCreate throws; initHead reads its name whenever the title is
	 * shown.
	 */
	private Channel m_oChannel = null;//新闻列表对应的栏目
	/**
	 * False when the page is hosted inside a tab; it decides whose refresh views are used, whether
	 * the header is hidden and whether back finishes this activity.
	 */
	private boolean m_bShowTitle = true;
	
	//===================================================================================
	// Override Base method.
	//===================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.activityCreate(savedInstanceState);
		this.setContentView(R.layout.singlelistpage_layout);
		mWebView = (WebView)this.findViewById(R.id.webview);
		//创建listview
		m_oPullRefreshListView = (CMyRefreshListView)findViewById(R.id.pulllistview);
		m_oItemlist = m_oPullRefreshListView.getListView();
		m_oPullRefreshListView.setRefreshView(R.layout.pull_to_refresh_header);
		m_oPullRefreshListView.setOnRefreshListener("news", this);
		//创建头部
		m_oTopHeadLayout = getLayoutInflater().inflate(R.layout.top_head_layout, null);
		// Passing false makes the top header non-selectable, so list clicks only come from data
		// rows.
		m_oItemlist.addHeaderView(m_oTopHeadLayout, null, false);
		//加载更多
		initBottomMoreLayout();
		//创建图文模式
		m_oGridViewlist =(GridView)this.findViewById(R.id.gridview);
		this.loading_layout = (RelativeLayout)this.findViewById(R.id.loading_layout);
		this.m_oGridViewLoading = (RelativeLayout)this.findViewById(R.id.gridview_loading);
		
		
		this.setOnListItemClickListener(m_oItemlist);
		this.setOnListItemClickListener(m_oGridViewlist);
		
		Intent oIntent = this.getIntent();
		Bundle arguments = oIntent.getExtras();
		m_nCurrChannelID = arguments.getInt("ChannelId"); 
		// getBoolean returns false when HostPage is missing, so a plain launch shows its own title
		// bar.
		m_bShowTitle = !arguments.getBoolean("HostPage");
		ChannelService oChannelService = new ChannelService(this.getApplicationContext());
		try{
			m_oChannel = oChannelService.findById(m_nCurrChannelID);
			m_sCurrChnlListType = m_oChannel.getType();
		}catch(Exception e){
			e.printStackTrace();
		}
		this.initHandler();
		// Must follow the channel lookup, because initHead shows the channel name.
		this.initHead();
		this.setData(AppConstants.INIT_LIST_DATA); //获取数据
		
		ActivityManager.getInstance().addActivity(this);
	}
	
	
	/**
	 * 初始化头部控件
	 */
	private void initHead()	{
		RelativeLayout oTopLayout = (RelativeLayout)this.findViewById(R.id.header);
		if(m_bShowTitle)
		{
			this.m_oRefreshImageView = (ImageView)this.findViewById(R.id.refresh);
			this.top_progressbar = (ProgressBar)this.findViewById(R.id.top_progressbar);
		}
		else
		{
			// In hosted mode the refresh button and progress bar live in the parent tab activity's
			// layout, so they are looked up there and the button is made visible.
			TabActivity parent = (TabActivity)this.getParent();
			this.m_oRefreshImageView = (ImageView)parent.findViewById(R.id.refresh);
			this.m_oRefreshImageView.setVisibility(View.VISIBLE);
			this.top_progressbar = (ProgressBar)parent.findViewById(R.id.top_progressbar);
		}
		// The listener is also kept in m_oRefreshListener; when Tool.checkNetWork reports no
		// network it only shows a toast and skips the reload.
		this.m_oRefreshImageView.setOnClickListener(m_oRefreshListener = new View.OnClickListener() {	
			public void onClick(View v) {
				boolean bNetWorkAvailable = Tool.checkNetWork(getApplicationContext()) ;
				if(bNetWorkAvailable == false){
					Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef", Toast.LENGTH_SHORT).show();
					return;
				}
				setData(AppConstants.REFRESH_LIST_DATA);
			}
		});
		if(!m_bShowTitle)
		{
			//隐藏头部
			oTopLayout.setVisibility(RelativeLayout.GONE);
		}
		else
		{
			CMyTextView oChannelTitle = (CMyTextView)findViewById(R.id.header_title);
			String sChannelTitle = m_oChannel.getName();
			int nMaxLength = oChannelTitle.getMaxLength();
			oChannelTitle.setText(CMyTextView.filterString(sChannelTitle, nMaxLength));
			ImageView oLogo = (ImageView)this.findViewById(R.id.logo);
			oLogo.setImageResource(R.drawable.return_btn_press);
			oLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SingleListActivity.this.finish();
				}
			});
		}
	}
	
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Only a standalone screen closes itself on back. The repeat count of 0 means only the
		// first press counts, so a held key does not act again, and hosted pages pass the key to
		// the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0 && this.m_bShowTitle){
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
