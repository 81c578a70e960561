/*
 * Stand-in for t4j.OAuthVersion of the NetEase Weibo SDK (t4j): the OAuth version a TBlog signs
 * its calls with. Only OAuth 2 is stood in for.
 */
package t4j;

public enum OAuthVersion {
	V2
}
