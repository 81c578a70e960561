/*
 * Runs startup work on a background thread behind a splash screen and then opens WCMAppActivity.
 * InitDataThread waits briefly, creates a .nomedia marker, loads demo data, list-type settings,
 * channel info and server config, and then starts the main activity and finishes the splash. Each
 * load has its own try block, so one failure does not stop the rest. A toast, posted through
 * mHandler, is shown only when the channel load fails.
 */
package com.calbedor.moe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.service.ChannelService;
import com.calbedor.util.DemoDataHelper;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;

import java.io.File;

public class SplashActivity extends TRSActivity {

	private Context m_oContext = null;
    private final int SPLASH_DISPLAY_LENGTH = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.splash);
		m_oContext = this.getApplicationContext();
		new InitDataThread().start();
		startService(new Intent(this, PushService.class));
		ActivityManager.getInstance().addActivity(this);
	}
	
	/**
	 * Created with the activity on the main thread, so toasts sent from InitDataThread are shown
	 * on that thread; messages with a null obj are ignored.
	 */
	private Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            Object obj = msg.obj;  
            if (obj != null) {  
            	String sMsg = obj.toString();  
            	Toast.makeText(m_oContext, sMsg, Toast.LENGTH_SHORT).show();
            }  
        }  
    };  
	private class InitDataThread extends Thread{
		
		@Override
		public void run() {
			try {
				// Waits SPLASH_DISPLAY_LENGTH milliseconds (100) before any loading starts.
				Thread.sleep(SPLASH_DISPLAY_LENGTH);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			initNomediaFile();
			try {
				DemoDataHelper.initDemoData(m_oContext);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//载入列表样式配置信息
			try {
				ListTypeHelper.loadListTypeInfo(m_oContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ChannelService oChannelService=new ChannelService(m_oContext);
			try {
				oChannelService.loadChannelInfo();  
			} catch (Exception e1) {
				e1.printStackTrace();
				Message msg = mHandler.obtainMessage();
				msg.obj = "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef";
				mHandler.sendMessage(msg);
			}
			try {
				ServerConfigInfoHelper.loadConfigInfo(SplashActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			startMainActivity();
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}
	
	private void startMainActivity(){
		Intent mainIntent =new Intent(this,WCMAppActivity.class);
		this.startActivity(mainIntent);
		finish();
	} 
	
	private void initNomediaFile(){
		// An empty .nomedia file in the project folder tells the Android media scanner to skip
		// that folder. It is written only when it does not exist yet, and any write error is
		// ignored so startup goes on.
		String sNoMediaFilePath = FilePathHelper.getProjectFilePath() + File.separator + ".nomedia";
		File f = new File(sNoMediaFilePath);
		if(!f.exists() ){
			try{
				FileHelper.writeFile(sNoMediaFilePath, "", "UTF-8");
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse( "file://"+ sNoMediaFilePath)));
			}catch(Exception e){}
		}
	}
}
