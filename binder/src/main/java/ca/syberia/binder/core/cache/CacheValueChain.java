package ca.syberia.binder.core.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class hides the implementation of maintaining a list of record responses (or empty entries)
 * for the same cache key.
 * 
 *
 */
public class CacheValueChain {

	/**
	 * Kept sorted by valid start time after every put.
	 */
	private final List<CacheValue> m_values = new ArrayList<CacheValue>();
	
	/**
	 * Looks for best record to match date whether it is populated or empty,
	 * preferring a populated one.
	 */
	public CacheValue getPreferComplete(final Double date) {

		List<CacheValue> matches = new ArrayList<CacheValue>();
		for (CacheValue value : m_values) {
			if (value.isValidAt(date)) {
				matches.add(value);
			}
		}
		// Returns the first complete match in start order. If there is none, it returns the last
		// incomplete match, and null when nothing covers the date.
		CacheValue result = null;
		for (CacheValue value : matches) {
			result = value;
			if (! result.containsIncompleteRecord()) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the earliest-starting incomplete value that covers the date, or null.
	 */
	public CacheValue getIncomplete(final Double date) {
		for (CacheValue value : m_values) {
			if (value.isValidAt(date) && value.containsIncompleteRecord()) {
				return value;
			}
		}
		return null;
	}	
	
	public void putCacheValue(CacheValue value) {
		// A value equal to one already held is ignored.
		if (m_values.contains(value)) { return; }
		m_values.add(value);
		
		Collections.sort(m_values, new Comparator<CacheValue>() {
			@Override
			public int compare(CacheValue o1, CacheValue o2) {
				// A null start time throws NullPointerException here.
				return o1.getValidStartTime().compareTo(o2.getValidStartTime());
			}});
		
		// drop an empty value that directly follows another empty value
		CacheValue previous = null;
		// Runs of adjacent empty values shrink to their first one, even if the ranges differ. For
		// example, empties starting at 10, 20 and 30 keep only the one at 10.
		Iterator<CacheValue> it = m_values.iterator(); 
		while( it.hasNext()) {
			CacheValue current = it.next();
			if (previous != null) {
				if (previous.isEmpty() && current.isEmpty()) {
					it.remove();
				}
			}
			previous = current;
		}
	}
}
