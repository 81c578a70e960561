/*
 * Stand-in for sina.org.json.JSONObject of the Sina Weibo SDK (its bundled copy of org.json).
 * Every call hands on to org.json.JSONObject.
 */
package sina.org.json;

/**
 * org.json errors are rethrown as this package's JSONException, keeping their message and chaining
 * them as cause.
 */
public class JSONObject {
	private final org.json.JSONObject m_oJson;

	public JSONObject(String source) throws JSONException {
		try {
			m_oJson = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		m_oJson = json;
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(m_oJson.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String key) throws JSONException {
		try {
			return m_oJson.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) throws JSONException {
		try {
			return m_oJson.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
