/*
 * Stand-in for t4j.data.User of the NetEase Weibo SDK (t4j): the account TBlog.verifyCredentials
 * answers.
 */
package t4j.data;

public class User {
	private String m_sName;

	public User(String name) {
		m_sName = name;
	}

	public String getName() {
		return m_sName;
	}
}
