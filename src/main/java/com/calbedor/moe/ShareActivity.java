/*
 * Builds a share screen that prefills a microblog post from the launching intent's title, abstract
 * and url extras, shows how many characters remain as the user edits, and posts the text to the
 * service that OAuth2Util reports as current ("sina", "qq" or "wangyi"). onCreate runs setViews,
 * then checkWeiboAccount, then setData, so the views and any stored token exist before the
 * background threads use them. Worker threads pass their results to the shared handle instead of
 * setting views themselves: what 0 delivers the prefilled text, 1 refreshes the account label and
 * icon, and 2 reports a post result. bAccountBinded, token and mCurWeiboTitle are shared between
 * the main thread and these workers.
 */
package com.calbedor.moe;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.app.TRSActivity;
import com.calbedor.oauth.OAuth2AccessToken;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.weibo.SinaWeiboError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sina.com.weibo.net.AccessToken;
import sina.com.weibo.net.Weibo;
import sina.com.weibo.net.WeiboException;
import sina.com.weibo.net.WeiboParameters;
import sina.org.json.JSONArray;
import sina.org.json.JSONException;
import sina.org.json.JSONObject;

import t4j.OAuthVersion;
import t4j.TBlog;
import t4j.TBlogException;
import t4j.data.Status;

public class ShareActivity extends TRSActivity {
	private TextView mHeadTitle;
	private TextView mPostMsg;
	private TextView mAccountInfo;

	private Button mPostBtn;

	private TextView mLeaveSize;
	private TextView mLeaveTitle;

	/**
	 * Service key compared against "sina", "qq" and "wangyi" throughout; many methods call equals
	 * on it, so it has to be non-null once checkWeiboAccount has run.
	 */
	private String mCurWeibo;
	/**
	 * True once an unexpired stored token is found or authorization returns RESULT_OK; it gates
	 * posting and decides whether the corner button logs out or starts authorization.
	 */
	private boolean bAccountBinded = false;

	/**
	 * Preferences file named after the current service, holding access_token, expires_in and name,
	 * plus openid/openkey for qq or uid for sina; logout clears the whole file.
	 */
	private SharedPreferences settings;

	/**
	 * One dialog serves both the loading phase and posting; handler case 0 changes its message to
	 * the sharing text once loading ends.
	 */
	private ProgressDialog dialog = null;

	/**
	 * Process-wide OAuth2AccessToken singleton, filled from settings; while it is null,
	 * getShortLink returns the long link unchanged.
	 */
	private OAuth2AccessToken token;
	private Context mContext;
	
	private ImageView mLoginLogout;
	/**
	 * Text shown in mAccountInfo: either the service's display name set in setData or the saved or
	 * fetched account nickname.
	 */
	private String mCurWeiboTitle;


	/**
	 * Number of characters over the limit (sum minus max) from setLeaveInfo; zero or negative
	 * means within the limit. It starts at -1 so isChecked does not block before any count has
	 * run.
	 */
	private int m_nMore =-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		mContext = getApplicationContext();
		setViews();
		
		// Runs before setData, so mCurWeiboTitle is still null here unless a name was saved, which
		// is what makes this method fetch the nickname.
		checkWeiboAccount();
		
		setData();

		setOnClickListener();
		ActivityManager.getInstance().addActivity(this);
	}

	private void setViews() {
		mHeadTitle = (TextView) findViewById(R.id.share_wb_title);

		mPostMsg = (TextView) findViewById(R.id.edit_postmessage);
		mAccountInfo = (TextView) findViewById(R.id.account_info);

		mLeaveSize = (TextView) findViewById(R.id.leave_size2);
		mLeaveTitle = (TextView) findViewById(R.id.leave_size3);

		mPostBtn = (Button) findViewById(R.id.do_postmicroblog_button);

		// Cancelable so the user can dismiss the loading spinner while the short link is being
		// fetched.
		dialog = new ProgressDialog(this);
		dialog.setMessage("加载...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);

		mPostMsg.addTextChangedListener(watcher);
		
		mLoginLogout = (ImageView)findViewById(R.id.login_logout_btn);
	}

	/**
	 * All three callbacks recount; beforeTextChanged sees the old text, so the shown count ends up
	 * coming from the later callbacks, which see the new text.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textCountSet();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textCountSet();
		}

		@Override
		public void afterTextChanged(Editable s) {
			textCountSet();
		}
	};
	
	/**
	 * Created by a field initializer on the main thread, so it handles messages on the main
	 * looper; this is where workers deliver view updates.
	 */
	private Handler handle = new Handler() {
		
				@Override
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					// Prefilled text from FilterContent; an empty result leaves the box as it is.
					// Closes the loading dialog and changes its message for the later post.
					case 0:
						String content = (String) msg.obj;
						if (!StringHelper.isEmpty(content)) {
							mPostMsg.setText(content);
						}
						if (dialog.isShowing())
							dialog.dismiss();
						dialog.setMessage("分享中...");
						break;
					// Sent after a nickname lookup; shows the label and sets the logout or login
					// icon from bAccountBinded.
					case 1:
						mAccountInfo.setText(mCurWeiboTitle);
						if(bAccountBinded){
							mLoginLogout.setImageResource(R.drawable.logout);
						}else{
							mLoginLogout.setImageResource(R.drawable.login);
						}
						break;
					// An arg1 above 0 means the post succeeded, so it shows a toast and closes the
					// screen. Otherwise msg.obj, when non-empty, is appended to the failure toast
					// as the reason.
					case 2:
						if (dialog != null)
							dialog.dismiss();
						if (msg.arg1 > 0) {
							Toast.makeText(mContext, "微博分享成功", Toast.LENGTH_SHORT)
									.show();
							finish();
						}else{
							String rel = "微博分享失败";
							String s="";
							if(msg.obj==null){
								s = "";
							}else{
								s = msg.obj.toString();
							}
							
							if(!StringHelper.isEmpty(s)){
								rel+=",原因："+s;
							}
							
							Toast.makeText(mContext, rel, Toast.LENGTH_SHORT).show();
						}

						break;
					}
				}
			};
			
	/**
	 * Builds the prefilled post off the main thread, because getShortLink may make a network
	 * request.
	 */
	private class  FilterContent extends Thread{
		private String mTitle;
		private String mAbstract;
		private String mUrl;
		public FilterContent(String title , String _abstract , String url ){
			mTitle = title;
			mAbstract = _abstract;
			mUrl = url;
		}
		@Override
		public void run() {
			String shortUrl = getShortLink(mUrl);
			String sTitle = filter(mTitle);
			String sAbstract = filter(mAbstract);			
			Message msg = handle.obtainMessage(0);
			msg.obj = "【"+sTitle +"】"+sAbstract+"..."+shortUrl;
			handle.sendMessage(msg);
		}		
	}
	
	/**
	 * Reads the extras, picks the service labels and initialises that service's config, then shows
	 * the loading dialog and starts FilterContent; handler case 0 dismisses the dialog.
	 */
	private void setData() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("title");
		String url = bundle.getString("url");
		String sAbstract = bundle.getString("abstract");
		
		// Missing extras become empty strings, so filter and the concatenation never see null.
		if(title==null){
			title="";
		}
		
		if(url==null){
			url = "";
		}
		
		if(sAbstract ==null){
			sAbstract ="";
		}

		OAuth2Util conf = OAuth2Util.getInstance();
		mCurWeibo = conf.getCurWeibo();

		// An unknown service key matches no branch and leaves the title views and mCurWeiboTitle
		// untouched.
		if (mCurWeibo.equals("sina")) {
			mHeadTitle.setText("分享到新浪微博");
			mCurWeiboTitle = "新浪微博";
			conf.initSinaData(this);
		} else if (mCurWeibo.equals("qq")) {
			mHeadTitle.setText("分享到腾讯微博");
			mCurWeiboTitle = "腾讯微博";
			conf.initQqData();
		} else if (mCurWeibo.equals("wangyi")) {
			conf.initWangyiData();
			System.setProperty("tblog4j.oauth.consumerKey", "YOUR_WANGYI_CONSUMER_KEY");
			System.setProperty("tblog4j.oauth.consumerSecret",
					"YOUR_WANGYI_CONSUMER_SECRET");

			mCurWeiboTitle = "网易微博";
			mHeadTitle.setText("分享到网易微博");
		}
		
		dialog.show();
		FilterContent func = new FilterContent(title ,sAbstract , url);
		func.start();
	}

	private String filter(String _string) {

		if (!StringHelper.isEmpty(_string)) {
			String sStartWith = "^[\\s　]*";
			String sEndWith = "[\\s　]*$";

			_string = _string.replaceAll(sStartWith, "")
					.replaceAll(sEndWith, "");
		}

		return _string;
	}

	/**
	 * Returns the long link unchanged when it is empty, when there is no network, when the service
	 * is not sina, when no token is loaded, or when the request or parsing fails. Otherwise it
	 * returns url_short from the first entry of the response's urls array, provided that entry's
	 * result flag is true.
	 */
	private String getShortLink(String _longLink) {

		if (StringHelper.isEmpty(_longLink) || !Tool.checkNetWork(mContext)) {
			return _longLink;
		}

		String shortLink = "";

		// only Sina offers link shortening here
		if (mCurWeibo.equals("sina")) {
			if (token == null) {
				return _longLink;
			}
			Weibo sinaWeibo = Weibo.getInstance();
			WeiboParameters params = new WeiboParameters();
			params.add("url_long", _longLink);
			params.add("access_token", token.getAccessToken());
			try {
				String result = sinaWeibo.request(this,
						"https://api.weibo.com/2/short_url/shorten.json",
						params, "GET", null);
				CMyLog.i("shareActivity", "longlink:" + _longLink);
				CMyLog.i("shareActivity", result);
				JSONObject o = new JSONObject(result);
				JSONArray list = o.getJSONArray("urls");
				if (list != null) {
					JSONObject oUrl = list.getJSONObject(0);
					Boolean rel = oUrl.getBoolean("result");
					if (rel) {
						shortLink = oUrl.getString("url_short");
					}
				}

			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// An empty shortLink here covers every failure path above.
		if (StringHelper.isEmpty(shortLink)) {
			shortLink = _longLink;
		}

		return shortLink;
	}

	/**
	 * Loads the stored token for the current service into the shared token singleton and sets
	 * bAccountBinded. A token counts only if access_token is non-empty and
	 * OAuth2AccessToken.isExpires reports expires_in as not expired.
	 */
	private void checkWeiboAccount() {
		if(StringHelper.isEmpty(mCurWeibo)){
			OAuth2Util conf = OAuth2Util.getInstance();
			mCurWeibo = conf.getCurWeibo();
		}
		if (mCurWeibo.equals("sina")) {
			settings = getSharedPreferences("sina", Context.MODE_PRIVATE);
		} else if (mCurWeibo.equals("wangyi")) {
			settings = getSharedPreferences("wangyi", Context.MODE_PRIVATE);
		} else if (mCurWeibo.equals("qq")) {
			settings = getSharedPreferences("qq", Context.MODE_PRIVATE);
		}

		// settings stays null for an unknown service, so the account is treated as unbound.
		if (settings != null) {
			String accessToken = settings.getString("access_token", "");
			long expires = settings.getLong("expires_in", 0);

			if (!StringHelper.isEmpty(accessToken)
					&& !OAuth2AccessToken.isExpires(expires)) {
				bAccountBinded = true;
				token = OAuth2AccessToken.getInstance();
				// Cleared first so fields from an earlier account, such as a qq openid, do not
				// remain in the singleton.
				token.clear();
				token.setAccessToken(accessToken);
				token.setExpiresIn(expires);

				if (mCurWeibo.equals("qq")) {
					token.setOpenId(settings.getString("openid", ""));
					token.setOpenKey(settings.getString("openkey", ""));
				}
				
				if (mCurWeibo.equals("sina")) {
					token.setUid(settings.getString("uid", ""));
				}
				
				// Falls back to the current title, which is null when this runs from onCreate; a
				// null result starts a background lookup that saves the nickname and refreshes the
				// view through handler case 1.
				mCurWeiboTitle = settings.getString("name", mCurWeiboTitle);
				
				if(mCurWeiboTitle==null){
					new Thread(new Runnable() {
						@Override
						public void run() {
							String nick =getScreenNameFromServer();
							if(!StringHelper.isEmpty(nick)){
								mCurWeiboTitle = nick;
							}
							saveScreenName();
							
							Message msg = handle.obtainMessage(1);
							handle.sendMessage(msg);
							
						}
					}).start();					
				}
				
			}else{
				bAccountBinded = false;
			}
		}else{
			bAccountBinded = false;
		}

		// While the lookup is pending the title is null, so the unbound text shows until handler
		// case 1 replaces it.
		if (bAccountBinded&&mCurWeiboTitle!=null) {
			mAccountInfo.setText(mCurWeiboTitle);
			mLoginLogout.setImageResource(R.drawable.logout);
		} else {
			mAccountInfo.setText("未绑定到微博帐号");
			mLoginLogout.setImageResource(R.drawable.login);
		}
	}

	private void setOnClickListener() {
		mPostBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting needs a bound account, a network connection and a passing isChecked; the
				// post runs on UpdateStatusThread and handler case 2 closes the dialog.
				if(bAccountBinded){
					if (!Tool.checkNetWork(mContext)) {
						Toast.makeText(mContext, "网络连接失败，请检查网络设置！",
								Toast.LENGTH_LONG).show();
					} else if (isChecked()) {
						dialog.show();
						Thread thread = new Thread(new UpdateStatusThread());
						thread.start();
					}
				}else{
					Toast.makeText(mContext, "请先登录", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		mLoginLogout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Logout finds settings again if needed, wipes the whole preferences file (the
				// token and the saved name) and clears the token singleton. Login starts
				// Authorize2Activity with request code 1, and its result arrives in
				// onActivityResult.
				if(bAccountBinded){
					if (settings == null) {
						if(StringHelper.isEmpty(mCurWeibo)){
							OAuth2Util conf = OAuth2Util.getInstance();
							mCurWeibo = conf.getCurWeibo();
						}
						if (mCurWeibo.equals("sina")) {
							settings = getSharedPreferences("sina", Context.MODE_PRIVATE);
						} else if (mCurWeibo.equals("wangyi")) {
							settings = getSharedPreferences("wangyi", Context.MODE_PRIVATE);
						} else if (mCurWeibo.equals("qq")) {
							settings = getSharedPreferences("qq", Context.MODE_PRIVATE);
						}
					}
					if (settings != null) {
						settings.edit().clear().commit();
						bAccountBinded = false;
						mAccountInfo.setText("未绑定到微博帐号");
						token.clear();
						
						((ImageView)v).setImageResource(R.drawable.login);
					}
				}else{
					Intent intent = new Intent(ShareActivity.this,
							Authorize2Activity.class);
					startActivityForResult(intent, 1);
				}
			}});
	}

	/**
	 * Blocking network lookup of the account's display name for the current service, using the
	 * token singleton. It returns null when the call fails or the service is unknown, and it is
	 * called only from background threads.
	 */
	private String getScreenNameFromServer() {
		 // Reads the singleton again so the field is set even when checkWeiboAccount found no
		 // stored token.
		 token = OAuth2AccessToken.getInstance();
		 String sName  = null; 
		 if(mCurWeibo.equals("sina")){
			 Weibo wb = Weibo.getInstance();
			 try {
				sName = wb.getUserScreenName(this, token.getAccessToken(), token.getUid());
			} catch (WeiboException e) {

			} catch (JSONException e) {

			}
		 }else if(mCurWeibo.equals("wangyi")){
				TBlog tblog = new TBlog(OAuthVersion.V2);
				tblog.setOAuth2AccessToken(token.getAccessToken());
				try {
					sName = tblog.verifyCredentials().getName();
				} catch (TBlogException e) {

				} catch (Exception e ){
					
				}
		 }else if(mCurWeibo.equals("qq")){
			 OAuthV2 oauth = new OAuthV2();
			 oauth.setAccessToken(token.getAccessToken());
			 oauth.setOpenid(token.getOpenId());
			 oauth.setOpenkey(token.getOpenKey());
			 oauth.setClientId("YOUR_QQ_CLIENT_ID");
			 UserAPI userAPI = new UserAPI("2.a");			 
		    try {
	        String response = userAPI.info(oauth, "json");
	        org.json.JSONObject json = new org.json.JSONObject(response);
	        org.json.JSONObject  data = json.getJSONObject("data");
	        sName = data.getString("nick");
	        // For qq the nick is preferred, and the account name is used when the nick is empty.
	        if(StringHelper.isEmpty(sName)){
	       	 sName = data.getString("name");
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }  
	    userAPI.shutdownConnection(); 
		 }
		 
		 return sName;
	}
	
	/**
	 * Any requestCode that comes back with RESULT_OK counts as a successful bind; the nickname is
	 * fetched in the background and shown through handler case 1. Any other result marks the
	 * account unbound.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			
			bAccountBinded = true;		
			
			new Thread( new Runnable(){

				@Override
				public void run() {
		
					String nick = getScreenNameFromServer();
					if(!StringHelper.isEmpty(nick)){
						mCurWeiboTitle = nick;
					}
					saveScreenName();	
					
					Message msg = handle.obtainMessage(1);
					handle.sendMessage(msg);
				}}).start();
	
			mLoginLogout.setImageResource(R.drawable.logout);
			Toast.makeText(getApplicationContext(), "绑定帐号成功！",
					Toast.LENGTH_SHORT).show();			
		} else {
			bAccountBinded = false;
			mAccountInfo.setText("未绑定微博帐号");
		}
	}

	/**
	 * Stores mCurWeiboTitle under "name", so later checkWeiboAccount calls can show it without a
	 * network lookup.
	 */
	private void saveScreenName() {
		SharedPreferences settings = null;
		
		if (mCurWeibo.equals("sina")) {
			settings = getSharedPreferences("sina", Context.MODE_PRIVATE);
		} else if (mCurWeibo.equals("wangyi")) {
			settings = getSharedPreferences("wangyi", Context.MODE_PRIVATE);
		} else if (mCurWeibo.equals("qq")) {
			settings = getSharedPreferences("qq", Context.MODE_PRIVATE);
		}
		

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("name", mCurWeiboTitle);
		editor.commit();

	}

	/**
	 * Runs on UpdateStatusThread. Posts the text together with the local IP; a JSON msg of "ok"
	 * (any case) sets arg1 to 1, a different non-empty msg becomes the failure reason, and an
	 * exception leaves arg1 at 0. The message is sent in every case so handler case 2 runs.
	 */
	private void share2qq() {
		OAuthV2 oauth = new OAuthV2();

		oauth.setAccessToken(token.getAccessToken());
		oauth.setOpenid(token.getOpenId());
		oauth.setOpenkey(token.getOpenKey());
		oauth.setClientId("YOUR_QQ_CLIENT_ID");
		
		TAPI tAPI = new TAPI("2.a");

		Message message = handle.obtainMessage(2);
		message.arg1 = 0;
		try {
			String msg = mPostMsg.getText().toString();
			String ip = Tool.getLocalIpAddress();
			String rlt = tAPI.add(oauth, "json", msg, ip);
			CMyLog.i("share", rlt);
			if(rlt!=null)
			{
				 org.json.JSONObject json = new org.json.JSONObject(rlt);
				 String rmsg = json.getString("msg");
				 if("ok".equalsIgnoreCase(rmsg)){
						message.arg1 =1;
					 }else{
						 CMyLog.e("share2qq", rmsg);
						 if(!StringHelper.isEmpty(rmsg)){
							 message.obj = rmsg;
						 }
					 }

			}
		} catch (Exception e) {
			e.printStackTrace();
			CMyLog.e("WeiboPub2qq", e.getMessage());
		}

		tAPI.shutdownConnection();

		handle.sendMessage(message);
	}

	/**
	 * Blocks the post when it is over the limit (m_nMore 5 gives an "over by 5" toast) or when the
	 * text is blank after trimming.
	 */
	private boolean isChecked() {
		if (m_nMore > 0) {
			Toast.makeText(mContext, "已超出" + m_nMore + "字",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (StringHelper.isEmpty(mPostMsg.getText().toString().trim())) {
			Toast.makeText(mContext, "说点什么吧", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private void textCountSet() {
		String textContent = mPostMsg.getText().toString();
		setLeaveInfo(textContent);
	}

	/**
	 * Counts URL matches using the service's pattern (the sina pattern also serves any service
	 * other than qq) and returns the text with those matches removed. replaceAll resets the
	 * matcher, so the find loop before it does not affect the result. Empty input gives a count of
	 * 0 and an empty sNewContent.
	 */
	private Content filterUrl(String _content) {
		
		Content oContent = new Content();
		

		String sSinaUrlReg = "((http|https)://){1}([0-9\\.-A-Za-z]+\\.[0-9A-Za-z]+)+(:(\\d+))?(/([^\\?\\#]*))?(\\?([^\\#]*))?(\\#(.*))?";
		String sQQUrlReg = "((news|telnet|nttp|file|http|ftp|https)://){1}(([-A-Za-z0-9]+(\\.[-A-Za-z0-9]+)*(\\.[-A-Za-z]{2,5}))|([0-9]{1,3}(\\.[0-9]{1,3}){3}))(:[0-9]*)?(/[-A-Za-z0-9_\\$\\.\\+\\!\\*\\(\\),;:@&=\\?/~\\#\\%]*)*";
		if (!StringHelper.isEmpty(_content)) {
			Pattern pattern ;
			if (mCurWeibo.equals("sina")) {
				pattern = Pattern.compile(sSinaUrlReg);
			}else if(mCurWeibo.equals("qq")){
				pattern = Pattern.compile(sQQUrlReg);
			}else{
				pattern = Pattern.compile(sSinaUrlReg);
			}
			Matcher matcher = pattern.matcher(_content);
			while (matcher.find()) {
				oContent.nUrlNum++;
			}
			oContent.sNewContent = matcher.replaceAll("");
		}
		return oContent;
	}

	class Content{
		public int  nUrlNum = 0;
		public String  sNewContent ="";
	}

	private void setLeaveInfo(String textContent) {
		
		int colorRed = Color.RED;
		int max =140;
		int sum=0;
		if(mCurWeibo.equals("wangyi")){
			max = 163;
		}
		
		if (!StringHelper.isEmpty(textContent)) {

			Content content = filterUrl(textContent);

			if (mCurWeibo.equals("sina") || mCurWeibo.equals("qq")) {

				int en = 0;
				int cn = 0;

				char[] charArray = content.sNewContent.toCharArray();
				for (int i = 0; i < charArray.length; i++) {
					// The character's byte length in the default charset decides its weight;
					// Android uses UTF-8, so any non-ASCII character counts in full.
					if (String.valueOf(charArray[i]).getBytes().length > 1) {
						cn++;
					} else {
						en++;
					}
				}
				
				// two single-byte chars count as one; each URL counts as a fixed length
				int nUrlLength = mCurWeibo.equals("sina")?10:11;
				sum = (en + 1) / 2 + cn + content.nUrlNum *nUrlLength ;
			} else {
				// Other services count the raw length, URLs included.
				sum = textContent.length();
			}

		} 


		// Empty text leaves sum at 0, so the full limit is shown.
		if (sum <= max) {

			mLeaveSize.setTextColor(getResources().getColor(R.color.text_main));
			mLeaveSize.setText(String.valueOf(max - sum));

			mLeaveTitle.setText(R.string.caninput);

		} else {

			mLeaveSize.setTextColor(colorRed);

			mLeaveSize.setText(String.valueOf(sum - max));

			mLeaveTitle.setText(R.string.morethan);

		}
		
		// Kept for isChecked; a positive value means the text is over the limit.
		m_nMore = sum-max;
	}

	/**
	 * Chooses the posting method by service key, ignoring case; an unknown key makes no call.
	 */
	class UpdateStatusThread implements Runnable {

		@Override
		public void run() {
			if (mCurWeibo.equalsIgnoreCase("sina")) {
				share2sina();
			} else if (mCurWeibo.equalsIgnoreCase("wangyi")) {
				share2wangyi();
			} else if (mCurWeibo.equalsIgnoreCase("qq")) {
				share2qq();
			}
		}

		/**
		 * Success means the response JSON has neither error nor error_code. Otherwise the reason
		 * is SinaWeiboError's text for the code, or the raw error string when that text is null.
		 * An exception leaves arg1 at 0, and the message is sent in every case.
		 */
		private void share2sina() {

			final Weibo weibo = Weibo.getInstance();
			weibo.setAccessToken(new AccessToken(token.getAccessToken(), null));

			Message message = handle.obtainMessage(2);
			message.arg1 = 0;
			
			try {

				String msg = mPostMsg.getText().toString();
				String rlt = weibo.update(ShareActivity.this, msg);
				org.json.JSONObject data = new org.json.JSONObject(rlt);
				if (data != null) {
					String error = data.optString("error");
					String error_code = data.optString("error_code");
					 if(StringHelper.isEmpty(error_code)&&StringHelper.isEmpty(error)){
							message.arg1 = 1;
					 }else{
						 CMyLog.e("shareActivity", "error:"+error+";error_code:"+error_code);
						 SinaWeiboError oError = new SinaWeiboError();
						 String errorInfo = oError.getErrorInfo(error_code);
						 if(errorInfo==null){
							errorInfo = error;
						 }
						 message.obj = errorInfo;
					 }
				}
			} catch (Exception e) {
				e.printStackTrace();
				CMyLog.e("WeiboPub", e.getMessage());
			}

			handle.sendMessage(message);

		}

		/**
		 * Success is a returned status with non-empty text. No reason is attached on failure, so
		 * the toast shows only the generic failure text.
		 */
		private void share2wangyi() {
			TBlog tblog = new TBlog(OAuthVersion.V2);
			tblog.setOAuth2AccessToken(token.getAccessToken());
			Message message = handle.obtainMessage(2);
			message.arg1 = 0;
			try {
				String msg = mPostMsg.getText().toString();
				Status status = tblog.updateStatus(msg);
				if (status != null) {
					String text = status.getText();
					if (!StringHelper.isEmpty(text)) {
						message.arg1 = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				CMyLog.e("WeiboPub2wangyi", e.getMessage());
			}
			handle.sendMessage(message);
		}

	}
}
