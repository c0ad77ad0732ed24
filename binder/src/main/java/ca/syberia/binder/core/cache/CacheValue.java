package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.util.datetime.Epoch;

public interface CacheValue {

	/**
	 * Returns generic type instead of Epoch type so that the values
	 * can be sorted by it.
	 * @return start time
	 */
	Double getValidStartTime();
	
	/**
	 * Returns the cached record, or null for an empty value.
	 * @return record
	 */
	ChannelRecord getRecord();
	
	boolean isEmpty();
	
	/**
	 * Takes a primitive double, so passing a null Double throws NullPointerException.
	 */
	boolean isValidAt(double date);

	Epoch getValidEpoch();
	/**
	 * True for empty values and false for populated ones.
	 */
	boolean containsIncompleteRecord();
}
