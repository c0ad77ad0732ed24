// Stand-in for the maker's ca.syberia.web library, which no registry serves: JSON text to be
// parsed, handed on to org.json.
package ca.syberia.web.json;

import org.json.JSONTokener;

public class JsonTokener extends JSONTokener {

    private final String m_text;

    public JsonTokener(String text) {
        super(text);
        m_text = text;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
