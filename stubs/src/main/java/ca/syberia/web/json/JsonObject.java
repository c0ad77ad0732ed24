// Stand-in for the maker's ca.syberia.web library, which no registry serves: a JSON object, handed
// on to org.json. A missing key throws NoSuchElementException; a value of the wrong kind throws an
// IllegalArgumentException.
package ca.syberia.web.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.NoSuchElementException;

public class JsonObject {

    private final JSONObject m_json;

    public JsonObject(JsonTokener tokener) throws ParseException {
        try {
            m_json = new JSONObject(tokener);
        } catch (JSONException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    JsonObject(JSONObject json) {
        m_json = json;
    }

    public boolean has(String key) {
        return m_json.has(key);
    }

    /**
     * @return true when the key is absent or its value is JSON null
     */
    public boolean isNull(String key) {
        return m_json.isNull(key);
    }

    /**
     * @return the text of the value, or null for JSON null
     */
    public String getString(String key) {
        Object value = get(key);
        return value == JSONObject.NULL ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public double getDouble(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }

    public JsonObject getJsonObject(String key) {
        Object value = get(key);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("Not a JSON object: " + key);
        }
        return new JsonObject((JSONObject) value);
    }

    private Object get(String key) {
        if (!m_json.has(key)) {
            throw new NoSuchElementException("No JSON value for " + key);
        }
        return m_json.get(key);
    }
}
