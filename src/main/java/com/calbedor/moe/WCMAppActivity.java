/*
 * Builds the main tab screen. A worker thread loads the first-level channels and passes them as
 * message 1 to a handler created on the main thread. The handler adds up to five channel tabs and
 * then a fixed More tab. onCreate also starts an automatic update check and registers the activity
 * with ActivityManager. The options menu sends its items to Tool helpers, search, an SMS composer
 * or a manual update check.
 */
package com.calbedor.moe;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.cd.WebSpecialActivity;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.Tool;
import com.calbedor.util.UpdateManager;

import java.util.List;

/**
 * Main screen with one bottom tab for each of the first five first-level channels. Each tab hosts
 * the activity mapped from that channel's type; a last tab hosts MoreActivity.
 */
public class WCMAppActivity extends TabActivity {
	private static final String TAG = "WCMAppActivity";
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initHeaderTitle();
		m_oLayoutInflater = LayoutInflater.from(this);
		// The handler is created before the worker starts, because the worker's run method reads
		// the handler field to post its result.
		initHandler();
		initTabs();
		new UpdateManager(this).checkUpdate(1);//程序启动时自动检查更新
		ActivityManager.getInstance().addActivity(this);
	}

	private void initHeaderTitle() {
	}

	private void initTabs() {
		 new Thread(new Runnable() {
		 @Override
		 public void run() {
		 ChannelService channelService = new ChannelService(WCMAppActivity.this.getApplicationContext());
		 List oList = null;
		 try {
		 // On failure oList stays null and is still sent, so the handler decides which tabs
		 // remain.
		 oList = channelService.getFirstlevelChannels();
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
					ChannelService channelService = new ChannelService(getApplicationContext());
					List oList = (List) msg.obj;
					try {
						
						// Stops after five channels; for example, seven first-level channels give
						// tabs for indices 0 to 4 only.
						for (int i = 0; i < oList.size() && i<5; i++) {
							Channel channel = (Channel) oList.get(i);
							String sName = channel.getName();
							String sType = channel.getType();
							int id = channel.getId();
							Log.e("error", id+"");
							Class actClass;
							// One fixed channel id always opens WebSpecialActivity. Every other
							// channel gets the activity class that ListTypeHelper maps from its
							// type string.
							if(id == 2147438296){
								actClass = WebSpecialActivity.class;
							}else{
								actClass = ListTypeHelper.getActivityClass(getApplicationContext(), sType);
							}
							Log.e("tag", actClass.getName()+"");
							Intent intent = new Intent().setClass(WCMAppActivity.this,actClass);
							Bundle bundle = new Bundle();
							bundle.putInt("ChannelId", id);
							bundle.putBoolean("HostPage", true);
							intent.putExtras(bundle);
								String sIcon=channelService.getChannelIconPath(channel);
								// The channel id, as a string, is the tab tag, and the indicator
								// shows the channel name with its icon.
								TabHost.TabSpec tabSpec = tabHost.newTabSpec(id+"").setIndicator(getTitleView(sName,sIcon)).setContent(intent);
								tabHost.addTab(tabSpec);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					tabHost.addTab(tabHost.newTabSpec("more").setIndicator(getTitleView("更多", R.drawable.setting_icon)).setContent(new Intent(WCMAppActivity.this, MoreActivity.class)));
					tabHost.setCurrentTab(0);
					break;
				}
			}
		};
	}

	private View getTitleView(String _name,String _iconPath) {
		View v = m_oLayoutInflater.inflate(R.layout.bottom_tab_indicator, null);
		ImageView tabIcon=(ImageView)v.findViewById(R.id.tab_icon);
		TextView tabTitle=(TextView)v.findViewById(R.id.tab_title);
		// The icon is set only when a file exists at the path; otherwise the indicator keeps
		// whatever image the layout defines.
		if(FileHelper.fileExists(_iconPath)){
			Uri uri = Uri.parse(_iconPath);
			tabIcon.setImageURI(uri);
		}
		tabTitle.setText(_name);
		return v;
	}
	private View getTitleView(String _name,int _resource) {
		View v = m_oLayoutInflater.inflate(R.layout.bottom_tab_indicator, null);
		ImageView tabIcon=(ImageView)v.findViewById(R.id.tab_icon);
		TextView tabTitle=(TextView)v.findViewById(R.id.tab_title);
			tabIcon.setImageResource(_resource);
			
		tabTitle.setText(_name);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CMyLog.i(TAG, " Menu item Id:" + item.getItemId());
		switch (item.getItemId()) {
		case R.id.setting:
			Tool.setting(this);
			break;
		case R.id.check_update:
			checkUpdate();
			break;
		case R.id.cleal_cache:
			Tool.clearCacheData(this);
			break;
		case R.id.about:
			Tool.showAbout(this);
			break;
		case R.id.search:
			Intent intent=new Intent(this.getApplicationContext(),SearchActivity.class);
			this.startActivity(intent);
			break;
		case R.id.sendmsg:
			// Opens the system message composer with a prefilled body by using the SMS/MMS
			// directory MIME type.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", "http://m.edu-portal.example/");
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
			break;
		case R.id.exit:
			Tool.exit(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// 这个是菜单的获取函数
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * 手动检查更新
	 */
	private void checkUpdate(){
		new UpdateManager(this).checkUpdate(2);
	}
}
