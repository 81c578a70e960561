package com.calbedor.weibo;

import org.json.JSONObject;

/**
 * The author of a weibo status, read from the "user" object of a Sina status.
 */
public class CMyUser {
	private String m_sScreenName;
	private String m_sProfileImageUrl;

	CMyUser(JSONObject _oUser) {
		m_sScreenName = _oUser.optString("screen_name");
		m_sProfileImageUrl = _oUser.optString("profile_image_url");
	}

	public String getScreenName() {
		return m_sScreenName;
	}

	/** The address of the user's avatar ("" when the user has none). */
	public String getProfileImageUrl() {
		return m_sProfileImageUrl;
	}
}
