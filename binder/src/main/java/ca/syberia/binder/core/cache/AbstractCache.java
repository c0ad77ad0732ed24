/*
 * Turns the public Cache lookups and writes into CacheKey-based abstract operations that a
 * subclass stores. A record passed to nullSafePut is stored under up to three keys: instrument
 * with its own channel index, instrument with ANY_CHANNEL, and channel path. That lets any query
 * form find it later. Incomplete markers go under only the single key they are given, so a failed
 * search by path does not hide a record found by instrument.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

abstract public class AbstractCache implements Cache {

	/**
	 * Wildcard index for instrument-only calls; a record whose real index is 0 therefore gets the
	 * same key twice in nullSafePut.
	 */
	public static final Integer ANY_CHANNEL = 0;
	abstract protected CacheValue getPreferComplete(CacheKey key, Double date);
	abstract public CacheValue getIncomplete(CacheKey key, Double date);
	abstract void put(CacheKey key, ChannelRecord record);
	protected abstract void putEmptyRecord(CacheKey key, Epoch validityRange);

	@Override
	public CacheValue getPreferComplete(InstrumentId instrument, Integer channelIndex, Double date) {
		return getPreferComplete(new CacheKey(instrument, channelIndex), date);
	}
	
	@Override
	public CacheValue getPreferComplete(ChannelPath path, Double date) {
		return getPreferComplete(new CacheKey(path), date);
	}
	
	@Override
	public CacheValue getPreferComplete(InstrumentId instrument, Double date) {
		return getPreferComplete(instrument, ANY_CHANNEL, date);
	}
	
	@Override
	public CacheValue getIncomplete(InstrumentId instrument, Integer channelIndex, Double date) {
		return getIncomplete(new CacheKey(instrument, channelIndex), date);
	}

	@Override
	public ChannelRecord nullSafePut(ChannelRecord record) {
		if (record == null) { return null; }
		
		// Each helper skips a key whose part is null, so a record lacking an instrument is cached
		// by path alone, and one lacking a path by instrument alone.
		this.putByInstrumentAndChannelIndex(record.getInstrument(), record.getChannelIndex(), record);
		this.putByInstrumentAndChannelIndex(record.getInstrument(), ANY_CHANNEL, record);
		this.putByChannelPath(record.getChannelPath(), record);
		
		return record;
	}
	
	private void putByInstrumentAndChannelIndex(InstrumentRecord instrumentRecord, Integer channelIndex, ChannelRecord record) {
		if (record != null && instrumentRecord != null && channelIndex != null) {
			this.put(new CacheKey(instrumentRecord.getInstrumentId(), channelIndex), record);
		}
	}
	
	private void putByChannelPath(ChannelPath channelPath, ChannelRecord record) {
		if (record != null && channelPath != null) {
			put(new CacheKey(channelPath), record);
		}
	}
	
	@Override
	public void putIncompleteRecord(InstrumentId instrument, Integer channelIndex, Epoch validityRange) {
		putEmptyRecord(new CacheKey(instrument, channelIndex), validityRange);
	}
	
	@Override
	public void putIncompleteRecord(ChannelPath path, Epoch validityRange) {
		putEmptyRecord(new CacheKey(path), validityRange);
	}
	
	@Override
	public void putIncompleteRecord(InstrumentId instrument, Epoch validityRange) {
		// Delegates to the indexed form with ANY_CHANNEL, so this marker matches instrument-only
		// lookups through the same wildcard key.
		putIncompleteRecord(instrument, ANY_CHANNEL, validityRange);
	}

}
