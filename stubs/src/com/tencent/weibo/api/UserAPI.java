/*
 * Stand-in for com.tencent.weibo.api.UserAPI of the Tencent Weibo SDK. Tencent Weibo is a sign-in
 * and social service that is not rebuilt here: the stand-in answers user/info from what it knows
 * of the account (its openid), with no network.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserAPI {

	/** Only OAuth 2 ("2.a") is stood in for. */
	public UserAPI(String oauthVersion) {
	}

	/**
	 * user/info of the signed-in account, as JSON ({"ret":0,"msg":"ok","data":{"name":..,"nick":..,
	 * "openid":..}}). The stand-in holds no nickname: nick is empty and name is the openid.
	 */
	public String info(OAuthV2 oAuth, String format) {
		if (oAuth.getAccessToken() == null || oAuth.getAccessToken().length() == 0) {
			return TAPI.error();
		}
		Map<String, Object> oData = new LinkedHashMap<String, Object>();
		oData.put("openid", oAuth.getOpenid());
		oData.put("name", oAuth.getOpenid());
		oData.put("nick", "");
		return TAPI.ok(oData);
	}

	/** The stand-in opens no connection, so there is none to close. */
	public void shutdownConnection() {
	}
}
