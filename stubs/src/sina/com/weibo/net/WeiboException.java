/*
 * Stand-in for sina.com.weibo.net.WeiboException of the Sina Weibo Android SDK: a request the
 * service could not answer.
 */
package sina.com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
