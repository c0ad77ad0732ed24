/*
 * Describes one binder lookup as an object that knows how to read its answer from a Cache and how
 * to record a failed search there. A lookup is keyed by channel path (SCNL) or by instrument and
 * channel index (GIXT). Callers build a query through a static factory, call getFromCache, and
 * when there is no complete answer call createIncompleteEntry with the range that was searched.
 * Getters that do not apply to a query's type return null from the base class, and CacheKey.create
 * switches on getType to choose which getters form the key. The time can be changed through
 * setTime, and getFromCache reads it at call time.
 */
package ca.syberia.binder.core;

import ca.syberia.binder.core.cache.Cache;
import ca.syberia.binder.core.cache.CacheValue;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.Log;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

/**
 * A JavaBean representation of the hash key into the Binder cache.
 * <p>
 * It is derived from the fields of the binder method being called.
 */
abstract public class BinderCacheQuery {

	/**
	 * Selects the key form: SCNL uses the channel path only, GIXT uses the instrument and channel
	 * index.
	 */
	public static enum Type { SCNL, GIXT }
	
	private Double m_time;
	
	protected BinderCacheQuery(Double time) {
		m_time = time;
	}
	
	abstract public BinderCacheQuery.Type getType();
	
	public final Double getTime() { return m_time; }
	public final void setTime(Double time) { m_time = time; }
	
	public ChannelPath getChannelPath() { return null; }
	public InstrumentId getInstrumentId() { return null; }
	public BandId getBandId() { return null; }
	public Integer getChannelIndex() { return null; }
	
	public Position getPosition() { return null; }
	public Double getRange() { return null; }
	
	abstract public CacheValue getFromCache(Cache cache);
	
	abstract public void createIncompleteEntry(Cache cache, Epoch validityRange);
	
	/**
	 * The SCNL form looks up and marks entries by channel path; the time chooses which entry in
	 * the key's chain is valid.
	 */
	public static BinderCacheQuery createForScnl(final Double time, final ChannelPath channelPath) {
		return new BinderCacheQuery(time) {
			@Override
			public Type getType() { return Type.SCNL; }

			@Override
			public ChannelPath getChannelPath() { return channelPath; }
			
			@Override
			public CacheValue getFromCache(Cache cache) {
				return cache.getPreferComplete(getChannelPath(), getTime());
			}

			@Override
			public void createIncompleteEntry(Cache cache, Epoch validityRange) {
				cache.putIncompleteRecord(getChannelPath(), validityRange);
			}};
	}
	
	
	/**
	 * The GIXT form derives the instrument from the band's data source on every call, so a null
	 * bandId makes getFromCache and createIncompleteEntry throw NullPointerException.
	 */
	public static BinderCacheQuery createForGixt(final Double time, final BandId bandId, final Integer channelIndex) {
		return new BinderCacheQuery(time) {
			@Override
			public Type getType() { return Type.GIXT; }

			@Override
			public InstrumentId getInstrumentId() { return bandId.getDataSource(); }
			
			@Override
			public BandId getBandId() { return bandId; }
			
			@Override
			public Integer getChannelIndex() { return channelIndex; }
			
			@Override
			public CacheValue getFromCache(Cache cache) {
				return cache.getPreferComplete(getInstrumentId(), getChannelIndex(), getTime());
			}

			@Override
			public void createIncompleteEntry(Cache cache, Epoch validityRange) {
				cache.putIncompleteRecord(getInstrumentId(), getChannelIndex(), validityRange);
			}};
	}
	
	/**
	 * Same keys as the other GIXT factory, but a complete cached record is accepted only if its
	 * station's map location is within range of position.
	 */
	public static BinderCacheQuery createForGixt(final Double time, 
			final BandId bandId, final Integer channelIndex,
			final Position position, final Double range) {
		return new BinderCacheQuery(time) {
			@Override
			public Type getType() { return Type.GIXT; }

			@Override
			public InstrumentId getInstrumentId() { return bandId.getDataSource(); }
			
			@Override
			public BandId getBandId() { return bandId; }
			
			@Override
			public Integer getChannelIndex() { return channelIndex; }
			
			@Override
			public Position getPosition() { return position; }
			
			@Override
			public Double getRange() { return range; }
			
			@Override
			public CacheValue getFromCache(Cache cache) {
				CacheValue cacheValue = cache.getPreferComplete(
						getInstrumentId(), getChannelIndex(), getTime());
				// Only a complete hit can be checked for distance; with no position, a miss, or an
				// incomplete hit, the cache answer is returned unchanged.
				if (getPosition() != null && cacheValue != null && ! cacheValue.containsIncompleteRecord()) {
					if (getPosition().isNear(cacheValue.getRecord().getStation().getMapLocation(), getRange())) {
						return cacheValue;
					} else {
						Log.debug(this, 333, "Rejecting cached position because it's not near enough");
						// A complete record that is too far away is treated as missing: return an
						// incomplete marker valid at the time, or null if none exists.
						return cache.getIncomplete(getInstrumentId(), getChannelIndex(), getTime());
					}
				} else {
					return cacheValue;
				}
			}

			@Override
			public void createIncompleteEntry(Cache cache, Epoch validityRange) {
				cache.putIncompleteRecord(getInstrumentId(), getChannelIndex(), validityRange);
			}};
	}
}
