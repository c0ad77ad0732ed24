/*
 * Keeps channel records in memory and writes each one through to a ChannelRecordFile, so the cache
 * outlives the process. At construction every record already in the file is loaded under two keys,
 * so a lookup by instrument and channel index or by channel path both hit. Clearing empties both
 * the memory and the file.
 */
package ca.syberia.binder.file;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.core.cache.CacheKey;
import ca.syberia.binder.core.cache.CacheMonitor;
import ca.syberia.binder.core.cache.MemoryCache;
import ca.syberia.util.Log;

import java.io.IOException;

public class FileCache extends MemoryCache {
    final private ChannelRecordFile m_channelRecordFile;

    public FileCache(String fileName, CacheMonitor cacheMonitor)
            throws IOException {
        super(cacheMonitor);

        m_channelRecordFile = new ChannelRecordFile(fileName, true);
        preloadCache();
    }

    @Override
    public void put(CacheKey cacheKey, ChannelRecord record) {
        super.put(cacheKey, record);
        // Null records are cached in memory but never written to the file. A failed file write is
        // only logged, so memory and file can then disagree.
        if (record != null) {
            try {
                m_channelRecordFile.add(record);
            } catch (IOException e) {
                Log.warning(this, 0, "put", e);
            }
        }
    }

    protected void preloadCache()
            throws IOException {

        // Uses super.put rather than put, so records just read from the file are not appended to
        // it again.
        for (ChannelRecord channelRecord : m_channelRecordFile.getRecords()) {
            super.put(
                    new CacheKey(channelRecord.getInstrument().getInstrumentId(), channelRecord.getChannelIndex()),
                    channelRecord
            );

            super.put(
                    new CacheKey(channelRecord.getChannelPath()),
                    channelRecord
            );
        }
    }

    @Override
    public void clear() {
        super.clear();
        try {
            m_channelRecordFile.clear();
        } catch (IOException e) {
            Log.warning(this, 0, "clear", e);
        }
    }
}
