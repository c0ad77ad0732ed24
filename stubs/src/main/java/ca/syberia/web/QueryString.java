// Stand-in for the maker's ca.syberia.web library, which no registry serves: the URL-encoded terms
// of a query string, kept in the order they were added.
package ca.syberia.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class QueryString {

    private final List<String> m_terms = new ArrayList<>();

    public QueryString() {
    }

    public QueryString(QueryString copy) {
        m_terms.addAll(copy.m_terms);
    }

    public void addTerm(String key, String value) {
        m_terms.add(encode(key) + "=" + encode(value));
    }

    public void addTerm(String key, int value) {
        addTerm(key, Integer.toString(value));
    }

    public void addTerm(String key, long value) {
        addTerm(key, Long.toString(value));
    }

    public void addTerm(String key, double value) {
        addTerm(key, Double.toString(value));
    }

    public void addTerm(String key, boolean value) {
        addTerm(key, Boolean.toString(value));
    }

    /**
     * @return "?k=v&k2=v2", or "" when there are no terms
     */
    @Override
    public String toString() {
        return m_terms.isEmpty() ? "" : "?" + toUnprefixedString();
    }

    public String toUnprefixedString() {
        return String.join("&", m_terms);
    }

    /**
     * @return the decoded value of the key in the URL's query string, or null when it has none
     */
    public static String getQueryValue(String fullUrl, String key) {
        int queryStart = fullUrl == null ? -1 : fullUrl.indexOf('?');
        if (queryStart < 0) {
            return null;
        }
        for (String term : fullUrl.substring(queryStart + 1).split("&")) {
            int equals = term.indexOf('=');
            if (equals > 0 && URLDecoder.decode(term.substring(0, equals), StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(term.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }
}
