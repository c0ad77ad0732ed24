/*
 * A Cache that stores nothing: every lookup returns null and every write is discarded, so callers
 * always see a miss. One shared instance is handed out by instance(), and the private constructor
 * allows no others.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

public class NullCache implements Cache {

	private static final Cache INSTANCE = new NullCache();
	
	public static Cache instance() { return INSTANCE; }
	
	private NullCache() {}
	
	@Override
	public void clear() { 
	}
	
	@Override
	public ChannelRecord nullSafePut(ChannelRecord record) { 
		// Returns the argument as is, null included, matching what AbstractCache returns without
		// storing it.
		return record;
	}
	
	@Override
	public void putIncompleteRecord(InstrumentId instrument, Epoch validityRange) { 
	}
	
	@Override
	public CacheValue getPreferComplete(InstrumentId instrument, Double date) { 
		return null;
	}

	@Override
	public void putIncompleteRecord(InstrumentId instrument, Integer channelIndex, Epoch validityRange) {
	}

	@Override
	public void putIncompleteRecord(ChannelPath path, Epoch validityRange) {
	}
	
	@Override
	public CacheValue getPreferComplete(InstrumentId instrument, Integer channelIndex, Double date) {
		return null;
	}

	@Override
	public CacheValue getPreferComplete(ChannelPath path, Double date) {
		return null;
	}

	@Override
	public CacheValue getIncomplete(InstrumentId instrument, Integer channelIndex, Double date) {
		return null;
	}

}
