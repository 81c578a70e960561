/*
 * Stand-in for t4j.data.Status of the NetEase Weibo SDK (t4j): one posted status.
 */
package t4j.data;

public class Status {
	private String m_sText;

	public Status(String text) {
		m_sText = text;
	}

	public String getText() {
		return m_sText;
	}
}
