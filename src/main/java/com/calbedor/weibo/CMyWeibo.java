/*
 * Fetches one page of a Sina Weibo user's timeline as CMyStatus objects, using the token and uid
 * fixed at construction. getUserTimeline builds the request parameters, sends a GET through the
 * shared Weibo instance, and turns each element of the response's "statuses" array into a
 * CMyStatus.
 */
package com.calbedor.weibo;

import android.content.Context;

import com.calbedor.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sina.com.weibo.net.Weibo;
import sina.com.weibo.net.WeiboParameters;

/**
 * Reads one Sina Weibo account's statuses with an access token.
 */
public class CMyWeibo {
	private static final String USER_TIMELINE_URL = "https://api.weibo.com/2/statuses/user_timeline.json";

	private Context m_oContext;
	private String m_sToken;
	private String m_sUid;

	CMyWeibo(Context _context, String _sToken, String _sUid) {
		m_oContext = _context;
		m_sToken = _sToken;
		m_sUid = _sUid;
	}

	/**
	 * One page (from 1, AppConstants.DOC_PAGE_SIZE statuses) of the account's timeline, newest
	 * first. Empty when the request fails.
	 */
	public List<CMyStatus> getUserTimeline(int _nPage) {
		List<CMyStatus> statuses = new ArrayList<CMyStatus>();
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", m_sToken);
		params.add("uid", m_sUid);
		params.add("page", String.valueOf(_nPage));
		params.add("count", String.valueOf(AppConstants.DOC_PAGE_SIZE));
		try {
			String sResult = Weibo.getInstance().request(m_oContext, USER_TIMELINE_URL, params,
					"GET", null);
			// A response without a "statuses" array throws here, so the returned list stays empty.
			JSONArray list = new JSONObject(sResult).getJSONArray("statuses");
			for (int i = 0; i < list.length(); i++) {
				statuses.add(new CMyStatus(list.getJSONObject(i)));
			}
		} catch (Exception e) {
			// Errors are only printed, so the caller gets the statuses parsed before the failure,
			// or none if it came before the loop.
			e.printStackTrace();
		}
		return statuses;
	}
}
