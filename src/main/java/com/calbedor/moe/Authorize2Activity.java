package com.calbedor.moe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbedor.app.TRSActivity;
import com.calbedor.oauth.OAuth2AccessToken;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in to the current weibo service (OAuth2Util.getCurWeibo()) on the service's own
 * authorize page. When the page redirects to the app's callback address, the token it carries is
 * saved in the service's preferences ("sina", "qq" or "wangyi": access_token, expires_in as the
 * expiry time in epoch ms, uid for sina, openid and openkey for qq) and in OAuth2AccessToken, and
 * the screen closes with RESULT_OK (RESULT_CANCELED when the user refused).
 */
public class Authorize2Activity extends TRSActivity {

	private String m_sCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuth2Util conf = OAuth2Util.getInstance();
		String sWeibo = conf.getCurWeibo();
		String sUrl;
		if (sWeibo.equals("qq")) {
			conf.initQqData();
			sUrl = "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=" + conf.getAppKey()
					+ "&response_type=token&redirect_uri=" + Uri.encode(conf.getRedirectUri());
		} else if (sWeibo.equals("wangyi")) {
			conf.initWangyiData();
			sUrl = "https://api.t.163.com/oauth2/authorize?client_id=" + conf.getAppKey()
					+ "&redirect_uri=" + Uri.encode(conf.getRedirectUri()) + "&response_type=token";
		} else {
			conf.initSinaData(this);
			sUrl = "https://api.weibo.com/oauth2/authorize?client_id=" + conf.getAppKey()
					+ "&redirect_uri=" + Uri.encode(conf.getRedirectUri())
					+ "&response_type=token&display=mobile";
		}
		m_sCallback = conf.getRedirectUri();

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleCallback(url);
			}

			// Redirects that do not pass through shouldOverrideUrlLoading are caught here.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (handleCallback(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(sUrl);
	}

	/**
	 * Handles a page address: false unless it is the callback. The callback's parameters (in the
	 * fragment for a token, in the query for an error) are access_token, expires_in (seconds), and
	 * uid (sina) or openid and openkey (qq).
	 */
	boolean handleCallback(String url) {
		if (!url.startsWith(m_sCallback)) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		int nStart = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
		if (nStart >= 0) {
			for (String sPair : url.substring(nStart + 1).split("[?&#]")) {
				int nEq = sPair.indexOf('=');
				if (nEq > 0) {
					params.put(sPair.substring(0, nEq), Uri.decode(sPair.substring(nEq + 1)));
				}
			}
		}
		String sToken = params.get("access_token");
		if (StringHelper.isEmpty(sToken)) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		long nExpires = System.currentTimeMillis() + Long.parseLong(params.get("expires_in")) * 1000;

		OAuth2AccessToken token = OAuth2AccessToken.getInstance();
		token.clear();
		token.setAccessToken(sToken);
		token.setExpiresIn(nExpires);
		// A new sign-in replaces whatever was saved for the service, the screen name included.
		SharedPreferences.Editor editor = getSharedPreferences(
				OAuth2Util.getInstance().getCurWeibo(), Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.putString("access_token", sToken);
		editor.putLong("expires_in", nExpires);
		if (params.containsKey("uid")) {
			token.setUid(params.get("uid"));
			editor.putString("uid", params.get("uid"));
		}
		if (params.containsKey("openid")) {
			token.setOpenId(params.get("openid"));
			token.setOpenKey(params.get("openkey"));
			editor.putString("openid", params.get("openid"));
			editor.putString("openkey", params.get("openkey"));
		}
		editor.commit();

		setResult(RESULT_OK);
		finish();
		return true;
	}
}
