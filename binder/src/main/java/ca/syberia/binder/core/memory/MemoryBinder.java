package ca.syberia.binder.core.memory;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.core.AbstractLocalBinder;
import ca.syberia.binder.core.ChannelRecordSource;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.core.cache.Cache;
import ca.syberia.binder.core.cache.MemoryCache;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Simple {@link AbstractLocalBinder} that has all of it's data stored in memory.  It does not refresh
 * data nor does it know of any updates to it's stored data.  Therefore it should be used
 * with care.
 * 
 *
 */
@Immutable
public class MemoryBinder extends AbstractLocalBinder<ChannelRecordSource>
{
    
    /**
     * Filled once in the constructor and never refreshed, because forceCacheCheck does nothing.
     */
    private final Cache m_cache = new MemoryCache();

    /**
     * Creates a new {@link MemoryBinder} backed by the given records, all of which are
     * put into the cache.
     * 
     * @param errors a non-null {@link ErrorReport} object that can be used by this object 
     *          to store and fetch information about errors
     * @param records a non-null Collection of {@link ChannelRecord} objects that can be returned 
     *          in response to {@link CoreBinder} queries
     */
    public MemoryBinder(final ErrorReport errors, final Set<ChannelRecord> records)
    {
        // The source is built before the cache is filled, so a null set fails inside the source
        // constructor and the loop is never reached.
        super(errors, new MemoryChannelRecordSource(records));
        // Every record is cached up front. An empty set leaves the cache empty.
        for(final ChannelRecord cr : records)
            m_cache.nullSafePut(cr);
    }
    
    /**
     * Serves the same records as the cache, but read-only.
     */
    private static final class MemoryChannelRecordSource implements ChannelRecordSource
    {

        private final Set<ChannelRecord> m_records;
        
        /**
         * Create a new object.
         * 
         * @param records a Collection of {@link ChannelRecord} objects that can be returned by 
         *              this object.
         */ 
        MemoryChannelRecordSource(final Set<ChannelRecord> records)
        {
            // This is a view, not a copy. Later changes to the caller's set show through here but
            // never reach the cache.
            m_records = Collections.unmodifiableSet(records);
        }
        
        @Override
        public int getNumberOfRecords()
        {
            return m_records.size();
        }

        @Override
        public Set<ChannelRecord> getRecords() throws IOException        
        {
            return m_records;            
        }                
    }

    /**
     * This instance is always considered connected since all data is already known.
     * Therefore, this method always returns <code>true</code>.
     */
    @Override
    public boolean isConnected()
    {
        return true;
    }

    @Override
    protected Cache cache()
    {
        return m_cache;
    }    
    
    /**
     * This object does not update itself so this method is a no-op.
     */
    @Override
    protected void forceCacheCheck()
    {
        // nothing to do.
    }
    
    
}
