/*
 * Stores each key's values in a chain ordered by start time, in a HashMap. Lookups notify the
 * monitor and then defer to the key's chain; writes create the chain on first use. Debug logging
 * of misses and additions is on only when the system property binder.cache.log is set.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.util.Log;
import ca.syberia.util.datetime.Epoch;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps channel records in memory to avoid repeating lookups. Not thread-safe!
 * 
 */
public class MemoryCache extends AbstractCache {

	/**
	 * Read once when the class loads; setting the property later has no effect.
	 */
	private static final boolean DEBUG = System.getProperty("binder.cache.log") != null;
	
	private static final CacheMonitor 
		NULL_MONITOR = new CacheMonitor() {
			@Override
			public void preGet() { /* Do nothing */}
		};
		
	private final Map<CacheKey, CacheValueChain> m_cache = 
		new HashMap<CacheKey, CacheValueChain>();
	
	private final CacheMonitor m_monitor;
	
	public MemoryCache() {
		this(null);
	}
	
	public MemoryCache(CacheMonitor monitor) {
		// A null monitor is replaced by the no-op one so preGet can be called without a check.
		m_monitor = monitor == null ? NULL_MONITOR : monitor;
	}
	
	@Override
	protected CacheValue getPreferComplete(CacheKey key, Double date) {
		// Only this lookup notifies the monitor; getIncomplete does not.
		m_monitor.preGet();		
		CacheValue result = null;
		CacheValueChain valueChain = m_cache.get(key);
		if (valueChain != null) {
			result = valueChain.getPreferComplete(date);
		}
		if (DEBUG && result == null) {
			if (Log.isDebug()) { Log.debug(this, 333, "Cache miss on key=" + key); }
		}
		return result;
	}

	@Override
	public CacheValue getIncomplete(CacheKey key, Double date) {
		CacheValue result = null;
		CacheValueChain valueChain = m_cache.get(key);
		if (valueChain != null) {
			result = valueChain.getIncomplete(date);
		}
		return result;
	}
	
	private CacheValueChain getOrCreateValueChain(CacheKey key) {
		
		if (! m_cache.containsKey(key)) {
			m_cache.put(key, new CacheValueChain());
		}
		// Two map lookups after a possible insert; the returned chain is the one stored for this
		// key.
		return m_cache.get(key);
	}
	
	@Override
	public void put(CacheKey key, ChannelRecord record) {
		if (record == null) { return; }
		if (DEBUG) {
			if (Log.isDebug()) { Log.debug(this, 333, "Adding record for key=" + key + " record=" + record); }
		}
		getOrCreateValueChain(key).putCacheValue(PopulatedCacheValue.cacheRecord(record));
	}
	
	@Override
	public void clear() {
		Log.info(this, 1, "Clearing Binder Cache");
		// Drops every chain, so populated records and incomplete markers are lost together.
		m_cache.clear();
	}
	
	@Override
	protected void putEmptyRecord(CacheKey key, Epoch validityRange) {
		if (DEBUG) {
			if (Log.isDebug()) { Log.debug(this, 333, "Adding empty record for key=" + key); }
		}
		// EmptyCacheValue throws IllegalArgumentException if validityRange is null.
		getOrCreateValueChain(key).putCacheValue(new EmptyCacheValue(validityRange));
	}
}
