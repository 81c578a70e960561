/*
 * Stand-in for sina.com.weibo.net.AccessToken of the Sina Weibo Android SDK: the token (and, for
 * OAuth 1, its secret) that Weibo sends with each call.
 */
package sina.com.weibo.net;

public class AccessToken {
	private String m_sToken;

	/** The secret is an OAuth 1 value; OAuth 2 calls send the token alone. */
	public AccessToken(String token, String secret) {
		m_sToken = token;
	}

	String getToken() {
		return m_sToken;
	}
}
