/*
 * Converts lists of channel records to and from character streams, reporting I/O failures as
 * IOException.
 */
package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public interface BinderMarshaller {

	void writeRecords(Writer writer, List<ChannelRecord> record) throws IOException;
	List<ChannelRecord> readRecords(Reader reader) throws IOException;
}
