package com.calbedor.oauth;

/**
 * The signed-in account of the current weibo service: its OAuth 2 token, the token's expiry time
 * (epoch milliseconds), and the account ids the service gave with it (sina uid, qq openid/openkey).
 */
public class OAuth2AccessToken {

	private static OAuth2AccessToken instance = null;

	private String m_sAccessToken = "";
	private long m_nExpiresIn = 0;
	private String m_sUid = "";
	private String m_sOpenId = "";
	private String m_sOpenKey = "";

	public static synchronized OAuth2AccessToken getInstance() {
		if (instance == null) {
			instance = new OAuth2AccessToken();
		}
		return instance;
	}

	/**
	 * Whether a token expiring at expiresIn (epoch ms, 0 when unset) has expired.
	 */
	public static boolean isExpires(long expiresIn) {
		return System.currentTimeMillis() >= expiresIn;
	}

	/** Forgets the account. */
	public void clear() {
		m_sAccessToken = "";
		m_nExpiresIn = 0;
		m_sUid = "";
		m_sOpenId = "";
		m_sOpenKey = "";
	}

	public String getAccessToken() {
		return m_sAccessToken;
	}

	public void setAccessToken(String _sAccessToken) {
		m_sAccessToken = _sAccessToken;
	}

	public void setExpiresIn(long _nExpiresIn) {
		m_nExpiresIn = _nExpiresIn;
	}

	public String getUid() {
		return m_sUid;
	}

	public void setUid(String _sUid) {
		m_sUid = _sUid;
	}

	public String getOpenId() {
		return m_sOpenId;
	}

	public void setOpenId(String _sOpenId) {
		m_sOpenId = _sOpenId;
	}

	public String getOpenKey() {
		return m_sOpenKey;
	}

	public void setOpenKey(String _sOpenKey) {
		m_sOpenKey = _sOpenKey;
	}
}
