package com.calbedor.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.oauth.OAuth2AccessToken;
import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;

import java.text.SimpleDateFormat;

/**
 * Access to the official Sina Weibo account (server config wouid). Its timeline is read with the
 * token the server assigns (wtoken, expiring at wexp, "yyyy-MM-dd HH:mm:ss") while that is valid,
 * otherwise with the token the user signed in with (the "sina" preferences Authorize2Activity
 * writes).
 */
public class CMyWeiboHelper {
	private Context m_oContext;

	private CMyWeiboHelper(Context _context) {
		m_oContext = _context;
	}

	public static CMyWeiboHelper getInstance(Context _context) {
		return new CMyWeiboHelper(_context.getApplicationContext());
	}

	/** Whether a valid (present, unexpired) token exists to read the official account with. */
	public boolean tokenIsValidate() {
		return getToken() != null;
	}

	/** The official account's weibo, or null without a valid token or an official uid. */
	public CMyWeibo getCMyWeiboInstance() {
		String sToken = getToken();
		String sUid = getConfig(AppConstants.OFFICE_UID);
		if (sToken == null || StringHelper.isEmpty(sUid)) {
			return null;
		}
		return new CMyWeibo(m_oContext, sToken, sUid);
	}

	private String getToken() {
		String sToken = getConfig(AppConstants.TOKEN);
		if (!StringHelper.isEmpty(sToken) && !OAuth2AccessToken.isExpires(getConfigExpiry())) {
			return sToken;
		}
		SharedPreferences sina = m_oContext.getSharedPreferences("sina", Context.MODE_PRIVATE);
		sToken = sina.getString("access_token", "");
		if (!StringHelper.isEmpty(sToken) && !OAuth2AccessToken.isExpires(sina.getLong("expires_in", 0))) {
			return sToken;
		}
		return null;
	}

	/** The server token's expiry time in epoch ms; 0 (expired) when wexp is missing or unreadable. */
	private long getConfigExpiry() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getConfig(AppConstants.EXPIRE))
					.getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private String getConfig(String _sName) {
		try {
			return ServerConfigInfoHelper.getConfigInfo(m_oContext, _sName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
