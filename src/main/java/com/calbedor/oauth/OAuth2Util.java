package com.calbedor.oauth;

import android.content.Context;

import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;

/**
 * The weibo service the user shares to ("sina", "qq" or "wangyi") and that service's app data
 * (app key and callback address) for its sign-in page.
 */
public class OAuth2Util {

	/** The app's Tencent Weibo client id, as ShareActivity sends it. */
	public static final String QQ_CLIENT_ID = "YOUR_QQ_CLIENT_ID";
	/** The callback address registered with the Tencent Weibo client id. */
	public static final String QQ_CALLBACK = "YOUR_QQ_CALLBACK_URL";
	/** The app's NetEase Weibo consumer key, as ShareActivity sets it. */
	public static final String WANGYI_CONSUMER_KEY = "YOUR_WANGYI_CONSUMER_KEY";
	/** The callback address registered with the NetEase Weibo consumer key. */
	public static final String WANGYI_CALLBACK = "YOUR_WANGYI_CALLBACK_URL";

	private static OAuth2Util instance = null;

	private String m_sCurWeibo = "sina";
	private String m_sAppKey;
	private String m_sRedirectUri;

	public static synchronized OAuth2Util getInstance() {
		if (instance == null) {
			instance = new OAuth2Util();
		}
		return instance;
	}

	public String getCurWeibo() {
		return m_sCurWeibo;
	}

	public void setCurWeibo(String _sCurWeibo) {
		m_sCurWeibo = _sCurWeibo;
	}

	/**
	 * Sina's app key and callback come from the server config (wbappkey, wbcallback). The app
	 * secret (wbappsecret) is not needed: the sign-in asks for the token directly.
	 */
	public void initSinaData(Context _context) {
		try {
			m_sAppKey = ServerConfigInfoHelper.getConfigInfo(_context, AppConstants.WBAPPKEY);
			m_sRedirectUri = ServerConfigInfoHelper.getConfigInfo(_context, AppConstants.WBCALLBACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initQqData() {
		m_sAppKey = QQ_CLIENT_ID;
		m_sRedirectUri = QQ_CALLBACK;
	}

	public void initWangyiData() {
		m_sAppKey = WANGYI_CONSUMER_KEY;
		m_sRedirectUri = WANGYI_CALLBACK;
	}

	/** The app key (client id) of the service last initialised. */
	public String getAppKey() {
		return m_sAppKey;
	}

	/** The callback address of the service last initialised. */
	public String getRedirectUri() {
		return m_sRedirectUri;
	}
}
