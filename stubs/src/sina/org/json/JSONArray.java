/*
 * Stand-in for sina.org.json.JSONArray of the Sina Weibo SDK (its bundled copy of org.json).
 * Every call hands on to org.json.JSONArray.
 */
package sina.org.json;

public class JSONArray {
	private final org.json.JSONArray m_oJson;

	JSONArray(org.json.JSONArray json) {
		m_oJson = json;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(m_oJson.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
