/*
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2 of the Tencent Weibo SDK: the OAuth 2 values
 * (access token, openid, openkey, client id) that the API classes send with each call.
 */
package com.tencent.weibo.oauthv2;

public class OAuthV2 {
	private String accessToken;
	private String openid;
	private String openkey;
	private String clientId;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenkey(String openkey) {
		this.openkey = openkey;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
