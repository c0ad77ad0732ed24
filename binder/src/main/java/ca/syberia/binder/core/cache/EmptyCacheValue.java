/*
 * Marks that a search found nothing during a validity epoch, and holds no record. Equality and
 * hashing use only the epoch, so a second marker for the same epoch is a duplicate that the chain
 * does not add.
 */
package ca.syberia.binder.core.cache;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.util.datetime.Epoch;

public final class EmptyCacheValue implements CacheValue {

	private final Epoch m_validEpoch;
	
	public EmptyCacheValue(Epoch validEpoch) {
		// Rejected early because the start time, the validity check, equality and the hash all
		// read the epoch.
		if (validEpoch == null) { 
			throw new IllegalArgumentException("validEpoch can't be null");
		}
		m_validEpoch = validEpoch;
	}
	
	@Override
	public Double getValidStartTime() {
		return m_validEpoch.getStart();
	}

	@Override
	public ChannelRecord getRecord() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean isValidAt(double time) {
		return m_validEpoch.contains(time);
	}
	
	@Override
	public Epoch getValidEpoch() {
		return m_validEpoch;
	}
	
	@Override
	public boolean containsIncompleteRecord() { return true; }

	@Override
	public int hashCode() {
		return m_validEpoch.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != EmptyCacheValue.class) { return false; }
		CacheValue that = (CacheValue) obj;
		return this.getValidEpoch().equals(that.getValidEpoch());
	}

}
