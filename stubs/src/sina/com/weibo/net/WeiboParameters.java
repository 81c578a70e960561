/*
 * Stand-in for sina.com.weibo.net.WeiboParameters of the Sina Weibo Android SDK: the named
 * parameters of one API request.
 */
package sina.com.weibo.net;

import java.util.HashMap;
import java.util.Map;

public class WeiboParameters {
	private Map<String, String> m_oValues = new HashMap<String, String>();

	public void add(String key, String value) {
		m_oValues.put(key, value);
	}

	String getValue(String key) {
		return m_oValues.get(key);
	}
}
