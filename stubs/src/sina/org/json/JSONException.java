/*
 * Stand-in for sina.org.json.JSONException of the Sina Weibo SDK (its bundled copy of org.json).
 * It wraps the org.json exception the stand-in JSON classes hand on.
 */
package sina.org.json;

public class JSONException extends Exception {

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
