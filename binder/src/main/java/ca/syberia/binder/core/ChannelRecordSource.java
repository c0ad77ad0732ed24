package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;

import java.io.IOException;
import java.util.Set;

/**
 * Represents an object which can generate a sequence of records
 * of arbitrary length when required.
 * 
 */
public interface ChannelRecordSource {

	/**
	 * Records come back as a set, so records that are equal collapse into one.
	 */
	public abstract Set<ChannelRecord> getRecords() throws IOException;

	public abstract int getNumberOfRecords();

}
