/*
 * Stand-in for t4j.TBlogException of the NetEase Weibo SDK (t4j): a call the service refused.
 */
package t4j;

public class TBlogException extends Exception {

	public TBlogException(String message) {
		super(message);
	}
}
