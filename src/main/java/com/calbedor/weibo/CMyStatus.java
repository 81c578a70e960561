package com.calbedor.weibo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weibo status, read from a Sina status JSON object (statuses/user_timeline). Picture
 * addresses are null when the status has no picture.
 */
public class CMyStatus {
	private long m_nId;
	private String m_sText;
	private Date m_oCreatedAt;
	private CMyUser m_oUser;
	private String m_sThumbnailPic;
	private String m_sBmiddlePic;
	private String m_sOriginalPic;
	private CMyStatus m_oRetweetedStatus;

	CMyStatus(JSONObject _oStatus) throws JSONException, ParseException {
		m_nId = _oStatus.getLong("id");
		m_sText = _oStatus.getString("text");
		// Sina's time format, e.g. "Tue May 31 17:46:55 +0800 2011"
		m_oCreatedAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
				.parse(_oStatus.getString("created_at"));
		m_oUser = new CMyUser(_oStatus.getJSONObject("user"));
		m_sThumbnailPic = _oStatus.optString("thumbnail_pic", null);
		m_sBmiddlePic = _oStatus.optString("bmiddle_pic", null);
		m_sOriginalPic = _oStatus.optString("original_pic", null);
		JSONObject oRetweeted = _oStatus.optJSONObject("retweeted_status");
		if (oRetweeted != null) {
			m_oRetweetedStatus = new CMyStatus(oRetweeted);
		}
	}

	public long getId() {
		return m_nId;
	}

	public String getText() {
		return m_sText;
	}

	public Date getCreatedAt() {
		return m_oCreatedAt;
	}

	public CMyUser getUser() {
		return m_oUser;
	}

	public String getThumbnail_pic() {
		return m_sThumbnailPic;
	}

	public String getBmiddle_pic() {
		return m_sBmiddlePic;
	}

	public String getOriginal_pic() {
		return m_sOriginalPic;
	}

	/** Whether this status forwards another one (getRetweeted_status). */
	public boolean isRetweet() {
		return m_oRetweetedStatus != null;
	}

	public CMyStatus getRetweeted_status() {
		return m_oRetweetedStatus;
	}
}
