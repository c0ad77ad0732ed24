package ca.syberia.binder.filter;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.collections.CopyOnAddSet;
import ca.syberia.util.logging.LogMessageThrottle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Registry of all data bands that are associated with metadata bands.  This can be updated
 * using by registering this object as an {@link NpPacketObserver}.
 * 
 *
 */
@ThreadSafe
public class MetadataToDataBandRegistry implements NpPacketObserver
{
    /**
     * Each metadata band warns at most this often, five minutes apart.
     */
    private static final long LOG_NOT_FOUND_MIN_MILLIS_BETWEEN = Time.minutesToMillis(5);
    
    @GuardedBy("itself")
    private final Map<BandId, Collection<BandId>> m_metaToDataBands = new HashMap<BandId, Collection<BandId>>();
    /**
     * One throttle per metadata band, created on its first miss.
     */
    @GuardedBy("m_metaToDataBands")
    private final Map<BandId, LogMessageThrottle> m_notFoundLoggers = new HashMap<BandId, LogMessageThrottle>(); 
        
    @Override
    public void processPacket(final NPPacket packet)
    {
        synchronized(m_metaToDataBands)
        {
            // Entries are never removed, so the map grows with each distinct metadata band seen.
            final BandId metaBandId = packet.getHeader().getMetaBandId();
            // The collection is created on the first packet for a metadata band. Later packets add
            // to it.
            if (! m_metaToDataBands.containsKey(metaBandId)) {
                m_metaToDataBands.put(metaBandId, new CopyOnAddSet<BandId>());
            }
            m_metaToDataBands.get(metaBandId).add(packet.getBandId());
        }
    }
    
    /**
     * Returns the associated data band ids for the give meta-data band.  If they could not be 
     * found then an empty list is returned.
     * 
     * @param metadataBand non-null
     * @return non-null collection of data band ids 
     */
    public Collection<BandId> getDataBandIds(final BandId metadataBand) {
        // The live collection held in the map is returned, so later packets may add to it. An
        // unknown band gives an empty list and a throttled warning.
        synchronized(m_metaToDataBands) {
            if (m_metaToDataBands.containsKey(metadataBand)) {
                return m_metaToDataBands.get(metadataBand);
            } else {
                getNotFoundLogger(metadataBand).report(this, 47, Log.WARNING, "Did not find data band for " + metadataBand);
                return Collections.emptyList();
            }
        }
        
    }

    private LogMessageThrottle getNotFoundLogger(final BandId metaBandId)
    {
        if (! m_notFoundLoggers.containsKey(metaBandId)) {
            m_notFoundLoggers.put(metaBandId, new LogMessageThrottle(LOG_NOT_FOUND_MIN_MILLIS_BETWEEN));
        }
        return m_notFoundLoggers.get(metaBandId);
    }
}
