/*
 * Builds bracketed query keys of the form parent[child] and passes them to the base addTerm. For
 * example, addTerm("station", "name", "ABC") adds the key "station[name]" with the value ABC.
 */
package ca.syberia.binder.web;

import ca.syberia.web.QueryString;

public class NestedQueryString extends QueryString {

	private static final String OPEN_BRACKET = "[";
	private static final String CLOSE_BRACKET = "]";

	public void addTerm(final String parentKey, final String childKey, final boolean value) {
		addTerm(makeNestedKey(parentKey, childKey), value);
	}

	public void addTerm(final String parentKey, final String childKey, final int value) {
		addTerm(makeNestedKey(parentKey, childKey), value);
	}

	public void addTerm(final String parentKey, final String childKey, final long value) {
		addTerm(makeNestedKey(parentKey, childKey), value);
	}

	public void addTerm(final String parentKey, final String childKey, final double value) {
		addTerm(makeNestedKey(parentKey, childKey), value);
	}

	public void addTerm(final String parentKey, final String childKey, final String value) {
		addTerm(makeNestedKey(parentKey, childKey), value);
	}

	/**
	 * The parent and child are joined exactly as given, with no escaping of brackets inside either
	 * part.
	 */
	private String makeNestedKey (final String parent, final String child){
		return parent + OPEN_BRACKET + child + CLOSE_BRACKET;
	}
}
