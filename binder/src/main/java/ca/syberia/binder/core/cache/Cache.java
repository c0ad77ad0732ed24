package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

/**
 * Interface to the Cache acting as a Guard for the
 * binder.
 *
 */
public interface Cache {
	
	/**
	 * Returns the record passed in, and null for null.
	 */
	ChannelRecord nullSafePut(ChannelRecord record);
	
	/**
	 * Used to save the fact the record can't be found so the search
	 * doesn't have to be repeated 
	 * @param instrument - cache key
	 * @param validityRange - period for which search wasn't successful
	 */
	void putIncompleteRecord(InstrumentId instrument, Epoch validityRange);
	
	/**
	 * Used to save the fact the record can't be found so the search
	 * doesn't have to be repeated 
	 * @param instrument - cache key
	 * @param channelIndex - cache key
	 * @param validityRange - period for which search wasn't successful
	 */
	void putIncompleteRecord(InstrumentId instrument, Integer channelIndex,
			Epoch validityRange);
	
	/**
	 * Used to save the fact the record can't be found so the search
	 * doesn't have to be repeated 
	 * @param path - cache key
	 * @param validityRange - period for which search wasn't successful
	 */
	void putIncompleteRecord(ChannelPath path,
			Epoch validityRange);
	
	/**
	 * Get FULL or EMPTY record for instrument
	 * @param instrument - cache key
	 * @param date - used to search for valid record
	 * @return null if nothing found, EMPTY if part of answer found, and fully
	 *         populated instance of {@link CacheValue} if complete answer
	 */
	CacheValue getPreferComplete(InstrumentId instrument, Double date);
	
	/**
	 * Get FULL or EMPTY record for instrument
	 * @param instrument - cache key
	 * @param channelIndex - cache key
	 * @param date - used to search for valid record
	 * @return null if nothing found, EMPTY if part of answer found, and fully
	 *         populated instance of {@link CacheValue} if complete answer
	 */
	CacheValue getPreferComplete(InstrumentId instrument, Integer channelIndex, Double date);
	
	/**
	 * Same contract as the instrument lookups, keyed by channel path: null if nothing is found,
	 * and an EMPTY value if only an incomplete entry covers the date.
	 */
	CacheValue getPreferComplete(ChannelPath path, Double date);
	
	/**
	 * Looks for an incomplete (EMPTY) record already in place so it can be
	 * reused as entry.
	 * @param instrument - cache key
	 * @param channelIndex - cache key
	 * @param date - used to search for valid record
	 * @return null if nothing found, otherwise the incomplete {@link CacheValue}
	 */
	CacheValue getIncomplete(InstrumentId instrument, Integer channelIndex, Double date);
	
	/**
	 * Drops all entries, complete and incomplete alike.
	 */
	void clear();
}
