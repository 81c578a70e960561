/*
 * Stand-in for t4j.TBlog of the NetEase Weibo SDK (t4j). NetEase Weibo is a sign-in and social
 * service that is not rebuilt here: the stand-in keeps every posted status in memory and answers
 * the account check from what it holds, with no network.
 */
package t4j;

import java.util.ArrayList;
import java.util.List;

import t4j.data.Status;
import t4j.data.User;

public class TBlog {
	/** Every status posted, newest first. */
	public static final List<Status> STATUSES = new ArrayList<Status>();

	private String m_sAccessToken;

	/** Only OAuth 2 is stood in for. */
	public TBlog(OAuthVersion version) {
	}

	public void setOAuth2AccessToken(String accessToken) {
		m_sAccessToken = accessToken;
	}

	/**
	 * account/verify_credentials: the account of the token. The app sends no user id to this
	 * service, so the stand-in knows the account by its token alone and names it by it.
	 */
	public User verifyCredentials() throws TBlogException {
		checkToken();
		return new User(m_sAccessToken);
	}

	/** statuses/update: posts text as the account of the token and answers the new status. */
	public Status updateStatus(String text) throws TBlogException {
		checkToken();
		Status oStatus = new Status(text);
		synchronized (STATUSES) {
			STATUSES.add(0, oStatus);
		}
		return oStatus;
	}

	private void checkToken() throws TBlogException {
		if (m_sAccessToken == null || m_sAccessToken.length() == 0) {
			throw new TBlogException("401: invalid access token");
		}
	}
}
