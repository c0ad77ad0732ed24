// Stand-in for the maker's ca.syberia.web library, which no registry serves: a JSON array, handed
// on to org.json.
package ca.syberia.web.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

public class JsonArray {

    private final JSONArray m_json;

    public JsonArray(JsonTokener tokener) throws ParseException {
        try {
            m_json = new JSONArray(tokener);
        } catch (JSONException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public int length() {
        return m_json.length();
    }

    public JsonObject getJsonObject(int index) {
        Object value = m_json.get(index);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("Not a JSON object at " + index);
        }
        return new JsonObject((JSONObject) value);
    }
}
