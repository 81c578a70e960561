/*
 * Stand-in for sina.com.weibo.net.Weibo of the Sina Weibo Android SDK. Sina Weibo is a sign-in and
 * social service that is not rebuilt here: this stand-in keeps every posted status in memory and
 * answers the reads the app makes (a user's screen name, a user's timeline, a short link) from
 * what it holds, with no network. Replies are the JSON the service sends.
 */
package sina.com.weibo.net;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import sina.org.json.JSONException;

public class Weibo {
	/** Every status posted, newest first, as the JSON the service answered for it. */
	public static final List<org.json.JSONObject> STATUSES = new ArrayList<org.json.JSONObject>();
	/** The uid each token was presented with; the service's sign-in page is not rebuilt. */
	private static final Map<String, String> UIDS = new HashMap<String, String>();
	/** Long links shortened so far; the n-th (from 1) is http://t.cn/ + n in base 36. */
	private static final List<String> LONG_URLS = new ArrayList<String>();
	private static long lastStatusId = 0;
	private static Weibo instance;

	private AccessToken m_oAccessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void setAccessToken(AccessToken token) {
		m_oAccessToken = token;
	}

	/**
	 * statuses/update: posts the status as the account of the current access token. Answers the
	 * new status, or {"error":..,"error_code":..} when there is no token (21301) or the text is the
	 * same as the account's last status (20019), as the service refuses.
	 */
	public String update(Context context, String status) {
		String sToken = m_oAccessToken == null ? null : m_oAccessToken.getToken();
		if (sToken == null || sToken.length() == 0) {
			return error(21301, "auth faild!", "/2/statuses/update.json");
		}
		synchronized (STATUSES) {
			String sUid = UIDS.containsKey(sToken) ? UIDS.get(sToken) : "";
			try {
				for (org.json.JSONObject oLast : STATUSES) {
					if (oLast.getJSONObject("user").getString("idstr").equals(sUid)) {
						if (oLast.getString("text").equals(status)) {
							return error(20019, "repeat content!", "/2/statuses/update.json");
						}
						break;
					}
				}
				org.json.JSONObject oStatus = new org.json.JSONObject();
				oStatus.put("id", ++lastStatusId);
				oStatus.put("idstr", String.valueOf(lastStatusId));
				oStatus.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",
						Locale.US).format(new Date()));
				oStatus.put("text", status);
				oStatus.put("user", user(sUid));
				STATUSES.add(0, oStatus);
				return oStatus.toString();
			} catch (org.json.JSONException e) {
				return error(10001, e.getMessage(), "/2/statuses/update.json");
			}
		}
	}

	/**
	 * A GET on one of the API addresses the stand-in answers: short_url/shorten.json (url_long) and
	 * statuses/user_timeline.json (uid, page from 1, count). The access_token parameter must be set.
	 */
	public String request(Context context, String url, WeiboParameters params,
			String httpMethod, AccessToken token) throws WeiboException {
		String sToken = params.getValue("access_token");
		if (sToken == null || sToken.length() == 0) {
			return error(21301, "auth faild!", url);
		}
		try {
			if (url.endsWith("/short_url/shorten.json")) {
				return shorten(params.getValue("url_long"));
			}
			if (url.endsWith("/statuses/user_timeline.json")) {
				return userTimeline(params.getValue("uid"),
						Integer.parseInt(params.getValue("page")),
						Integer.parseInt(params.getValue("count")));
			}
		} catch (org.json.JSONException e) {
			throw new WeiboException(e.getMessage());
		}
		throw new WeiboException("not answered by the weibo stand-in: " + url);
	}

	/**
	 * users/show: the screen name of the user uid. The stand-in holds no profiles, so a user's
	 * screen name is the uid; the token is taken to belong to that uid from now on.
	 */
	public String getUserScreenName(Context context, String token, String uid)
			throws WeiboException, JSONException {
		if (token == null || token.length() == 0) {
			throw new WeiboException(error(21301, "auth faild!", "/2/users/show.json"));
		}
		synchronized (STATUSES) {
			UIDS.put(token, uid);
		}
		try {
			return new sina.org.json.JSONObject(user(uid).toString()).getString("screen_name");
		} catch (org.json.JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	private static String shorten(String longUrl) throws org.json.JSONException {
		int nIndex;
		synchronized (LONG_URLS) {
			nIndex = LONG_URLS.indexOf(longUrl);
			if (nIndex < 0) {
				LONG_URLS.add(longUrl);
				nIndex = LONG_URLS.size() - 1;
			}
		}
		org.json.JSONObject oUrl = new org.json.JSONObject();
		oUrl.put("url_short", "http://t.cn/" + Integer.toString(nIndex + 1, 36));
		oUrl.put("url_long", longUrl);
		oUrl.put("type", 0);
		oUrl.put("result", true);
		return new org.json.JSONObject().put("urls", new JSONArray().put(oUrl)).toString();
	}

	private static String userTimeline(String uid, int page, int count)
			throws org.json.JSONException {
		List<org.json.JSONObject> oOfUser = new ArrayList<org.json.JSONObject>();
		synchronized (STATUSES) {
			for (org.json.JSONObject oStatus : STATUSES) {
				if (oStatus.getJSONObject("user").getString("idstr").equals(uid)) {
					oOfUser.add(oStatus);
				}
			}
		}
		JSONArray oPage = new JSONArray();
		for (int i = (page - 1) * count; i < oOfUser.size() && i < page * count; i++) {
			oPage.put(oOfUser.get(i));
		}
		org.json.JSONObject oResult = new org.json.JSONObject();
		oResult.put("statuses", oPage);
		oResult.put("total_number", oOfUser.size());
		return oResult.toString();
	}

	private static org.json.JSONObject user(String uid) throws org.json.JSONException {
		org.json.JSONObject oUser = new org.json.JSONObject();
		oUser.put("idstr", uid);
		oUser.put("screen_name", uid);
		oUser.put("profile_image_url", "");
		return oUser;
	}

	private static String error(int code, String message, String request) {
		return "{\"error\":" + org.json.JSONObject.quote(message) + ",\"error_code\":" + code
				+ ",\"request\":" + org.json.JSONObject.quote(request) + "}";
	}
}
