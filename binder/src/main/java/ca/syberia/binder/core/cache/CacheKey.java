/*
 * Identifies a cache entry either by channel path or by instrument plus channel index; the
 * constructors set one form and leave the other null. equals and hashCode branch on which form is
 * set, so keys of different forms never match and equal keys hash alike.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.core.BinderCacheQuery;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.channelpath.ChannelPath;

public final class CacheKey {

	private final InstrumentId m_instrumentId;
	private final Integer m_channelIndex;
	private final ChannelPath m_channelPath;
	
	/**
	 * Maps a query to its key by type; a type without a case here throws
	 * UnsupportedOperationException.
	 */
	public static CacheKey create(BinderCacheQuery query) {
		switch(query.getType()) {
		case SCNL: return new CacheKey(query.getChannelPath());
		case GIXT: return new CacheKey(query.getInstrumentId(), query.getChannelIndex());
		default:
			throw new UnsupportedOperationException();
		}
	}
	
	public CacheKey(ChannelPath channelPath) {
		m_instrumentId = null;
		m_channelIndex = null;
		m_channelPath = channelPath;
	}
	
	public CacheKey(InstrumentId instrumentId, Integer channelIndex) {
		m_instrumentId = instrumentId;
		m_channelIndex = channelIndex;
		m_channelPath = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		CacheKey that = (CacheKey) obj;
		
		if (m_instrumentId != null) {
			if (that.m_instrumentId == null) {
				return false;
			}
			// Instrument keys match only keys with an equal instrument id and channel index; any
			// path value is ignored.
			return m_instrumentId.equals(that.m_instrumentId) &&
				EqualsHelper.equalsCheckingNull(m_channelIndex, that.m_channelIndex);
		} else if (m_channelPath != null) {
			if (that.m_channelPath == null) {
				return false;
			}
			return m_channelPath.equals(that.m_channelPath);
		} else {
			// A key with neither part set equals only another such key, and hashCode gives it 0.
			return that.m_instrumentId == null && that.m_channelPath == null;
		}
	}

	@Override
	public int hashCode() {
		if (m_instrumentId != null) {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((m_channelIndex == null) ? 0 : m_channelIndex.hashCode());
			result = prime * result + ((m_instrumentId == null) ? 0 : m_instrumentId.hashCode());
			return result;
		} else {
			return (m_channelPath == null) ? 0 : m_channelPath.hashCode();
		}
	}

	@Override
	public String toString() {
		String name;
		if (m_instrumentId != null) {
			name = m_instrumentId.toString() + "@" + 
			(m_channelIndex == null ? "--" : m_channelIndex.toString());
		} else if (m_channelPath != null) {
			name = m_channelPath.toString();
		} else {
			name = "??";
		}
		// Yields, for example, the instrument id, "@", the index (or "--" when null), "@", and the
		// hash.
		return name + "@" + hashCode();
	}
}
