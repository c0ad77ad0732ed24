/*
 * Wraps a channel record as a cache value. The start time is captured from the record's validity
 * epoch when the value is created, and validity checks are passed on to the record.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.util.datetime.Epoch;

/**
 * Wraps a record so it can be cached.
 * 
 */
public final class PopulatedCacheValue implements CacheValue{
	
	private final Double m_startTime;
	private final ChannelRecord m_record;
	
	/**
	 * Only cache code in this package creates these; null is rejected because every method reads
	 * the record.
	 */
	static CacheValue cacheRecord(ChannelRecord record) {
		if (record == null) {
			throw new NullPointerException("Can't cache a null channel record");
		}
		return new PopulatedCacheValue(record.getValidEpoch().getStart(), record);
	}

	private PopulatedCacheValue(Double validStartTime, ChannelRecord record) {
		m_startTime = validStartTime;
		m_record = record;
	}
	
	@Override
	public boolean isEmpty() {

		return false;
	}

	@Override
	public boolean isValidAt(double date) {
		return m_record.isValidAt(date);
	}
	
	@Override
	public ChannelRecord getRecord() {
		return m_record;
	}
	
	@Override
	public Double getValidStartTime() {
		return m_startTime;
	}

	@Override
	public int hashCode() {
		return m_startTime.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != PopulatedCacheValue.class) { return false; }
		CacheValue that = (CacheValue) obj;
		// Compares wrapped records, so a chain does not add a record equal to one it already
		// holds.
		return this.m_record.equals(that.getRecord());
	}

	@Override
	public String toString() {
		return "cachedRecord@" + m_record.toString();
	}
	
	@Override
	public Epoch getValidEpoch() {
		return m_record.getValidEpoch();
	}
	
	@Override
	public boolean containsIncompleteRecord() { return isEmpty(); }
}
