/*
 * Stand-in for com.tencent.weibo.api.TAPI of the Tencent Weibo SDK. Tencent Weibo is a sign-in and
 * social service that is not rebuilt here: the stand-in keeps every posted weibo in memory and
 * answers with the JSON the service sends, with no network.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TAPI {
	/** Every weibo posted, newest first: id, text, openid, clientip, time (seconds). */
	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();
	private static long lastId = 0;

	/** Only OAuth 2 ("2.a") is stood in for. */
	public TAPI(String oauthVersion) {
	}

	/**
	 * t/add: posts content as the account of the token. Answers {"ret":0,"msg":"ok","data":{"id":..,
	 * "time":..}}, or an error reply (ret 3) when there is no token.
	 */
	public String add(OAuthV2 oAuth, String format, String content, String clientip) {
		if (oAuth.getAccessToken() == null || oAuth.getAccessToken().length() == 0) {
			return error();
		}
		Map<String, Object> oPost = new LinkedHashMap<String, Object>();
		synchronized (POSTS) {
			oPost.put("id", String.valueOf(++lastId));
			oPost.put("text", content);
			oPost.put("openid", oAuth.getOpenid());
			oPost.put("clientip", clientip);
			oPost.put("time", System.currentTimeMillis() / 1000);
			POSTS.add(0, new JSONObject(oPost));
		}
		Map<String, Object> oData = new LinkedHashMap<String, Object>();
		oData.put("id", oPost.get("id"));
		oData.put("time", oPost.get("time"));
		return ok(oData);
	}

	/** The stand-in opens no connection, so there is none to close. */
	public void shutdownConnection() {
	}

	/** A successful reply carrying data. */
	static String ok(Map<String, Object> data) {
		Map<String, Object> oReply = new LinkedHashMap<String, Object>();
		oReply.put("ret", 0);
		oReply.put("errcode", 0);
		oReply.put("msg", "ok");
		oReply.put("data", new JSONObject(data));
		return new JSONObject(oReply).toString();
	}

	/** The reply to a call without an access token. */
	static String error() {
		return "{\"ret\":3,\"errcode\":0,\"msg\":\"check sign error\",\"data\":null}";
	}
}
