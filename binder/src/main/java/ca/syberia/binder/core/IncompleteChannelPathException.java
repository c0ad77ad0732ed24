package ca.syberia.binder.core;

import ca.syberia.util.datetime.Epoch;

/**
 * Signals that a query can't be fully answered; carries the
 * validity range of the incomplete record.
 * 
 */
public class IncompleteChannelPathException extends Exception {

	/**
	 * The range is stored as given, with no null check.
	 */
	private final Epoch m_range;
	
	public IncompleteChannelPathException(Epoch range) {
		m_range = range;
	}
	
	public Epoch getIncompleteRecordValidEpoch() {
		return m_range;
	}
}
