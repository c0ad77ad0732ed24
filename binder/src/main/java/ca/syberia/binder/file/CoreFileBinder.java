package ca.syberia.binder.file;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.core.AbstractLocalBinder;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.core.cache.Cache;
import ca.syberia.binder.core.cache.CacheMonitor;
import ca.syberia.binder.core.cache.MemoryCache;
import ca.syberia.binder.core.cache.NullCache;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.io.File;
import java.io.IOException;

/**
 * Binder backed by a channel record file, with the records cached in memory.
 */
public class CoreFileBinder extends AbstractLocalBinder<ChannelRecordFile> implements CacheMonitor
{
    private final Cache                     m_cache;

    private long                            m_lastCacheCheckTimeMarks;

    private final long                      m_cacheCheckIntervalMillis;

    // Modification time of the file whose records the cache holds.
    private long                            m_cachedFileModified;

    public CoreFileBinder(ErrorReport errorReport, String fileName) throws IOException
    {
        // The default change check interval is one minute.
        this(errorReport, fileName, false, DEFAULT_CACHE_CHECK_INTERVAL);
    }

    public CoreFileBinder(ErrorReport errorReport, String fileName, boolean isEmptyAllowed) throws IOException
    {
        this(errorReport, fileName, isEmptyAllowed, DEFAULT_CACHE_CHECK_INTERVAL);
    }

    /**
     * @param errorReport
     * @param fileName
     * @param isEmptyAllowed
     * @param millisecondsToCheckForChanges
     *            how often to check for a change in the underlying file, in milliseconds; -1 for
     *            the default of one minute.
     * @throws IOException
     */
    public CoreFileBinder(ErrorReport errorReport, String fileName, boolean isEmptyAllowed,
            long millisecondsToCheckForChanges) throws IOException
    {
        super(errorReport, new ChannelRecordFile(fileName, isEmptyAllowed));
        m_cache = new MemoryCache(this);
        m_cachedFileModified = getFile().lastModified();
        // -1 selects the one-minute default. 0 disables change checks in preGet.
        m_cacheCheckIntervalMillis = (millisecondsToCheckForChanges == -1L) ? DEFAULT_CACHE_CHECK_INTERVAL
                : millisecondsToCheckForChanges;
        // Setting the last check two intervals in the past makes the first preGet check at once.
        // With 60000 ms, the mark is 120000 ms ago.
        m_lastCacheCheckTimeMarks = MonotonicTime.addMillis(-m_cacheCheckIntervalMillis * 2);
    }

    private CoreFileBinder(String fileName) throws IOException
    {
        // The file may be missing, there is no error report, and NullCache is used. The interval
        // is 0, so preGet never reloads.
        super(null, new ChannelRecordFile(fileName, true));
        m_cache = NullCache.instance();
        m_cacheCheckIntervalMillis = 0L;
    }

    protected static CoreFileBinder createBinderUnknown(String fileName) throws IOException
    {
        return new CoreFileBinder(fileName);
    }

    public boolean isConnected()
    {
        // "Connected" means only that the file is readable right now.
        return getFile().canRead();
    }

    protected Cache cache()
    {
        return m_cache;
    }

    public File getFile()
    {
        return getChannelRecordSource().getFile();
    }

    public void add(ChannelRecord record) throws IOException
    {
        getChannelRecordSource().add(record);
        // An add updates the cache incrementally. A remove rebuilds the whole cache instead.
        cache().nullSafePut(record);
    }

    public void remove(ChannelRecord record) throws IOException
    {
        getChannelRecordSource().remove(record);
        preloadCache();
    }

    protected void preloadCache() throws IOException
    {
        // Lookups reload a changed file through getRecords without filling the cache, so preGet
        // compares the file's time with this one.
        m_cachedFileModified = getFile().lastModified();
        cache().clear();
        for (ChannelRecord record : getChannelRecordSource().getRecords())
            cache().nullSafePut(record);
    }

    public void preGet()
    {
        if (m_cacheCheckIntervalMillis == 0L) // never check for changes
            return;

        long nowMarks = MonotonicTime.mark();
        // The interval must be strictly exceeded before the file is checked.
        if (MonotonicTime.elapsedMillis(m_lastCacheCheckTimeMarks, nowMarks) > m_cacheCheckIntervalMillis)
        {
            try
            {
                getChannelRecordSource().reloadIfNeeded();
                if (getFile().lastModified() != m_cachedFileModified)
                    preloadCache();
            }
            catch (IOException e)
            {
                // Only logged. The cache keeps its previous contents even if the record set was
                // cleared by a failed load.
                Log.warning(this, 1, "Error reloading cache: ", e);
            }
            // record the check time whether or not the reload succeeded
            m_lastCacheCheckTimeMarks = nowMarks;
        }
    }

    /**
     * Makes the next call to preGet check the file for changes.
     */
    protected void forceCacheCheck()
    {
        m_lastCacheCheckTimeMarks = 0L;
    }

}
