/*
 * Checks how MemoryCache chooses between a complete channel record and an incomplete entry stored
 * for the same key. Lookups go by channel path, by instrument with or without a channel index, and
 * through a position query built by BinderCacheQuery. A complete record wins while the time is
 * inside its epoch, an incomplete entry answers outside it, and nothing answers before either
 * starts.
 */
package ca.syberia.binder.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.BinderCacheQuery;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

import org.junit.Test;

public class MemoryCacheTest {

    private static final ChannelPath PATH = new ChannelPath("NN", "STA1", "HHZ");
    private static final InstrumentId INSTRUMENT = NmxInstrumentId.get("ModelA", 7);

    private final MemoryCache m_cache = new MemoryCache();
    /**
     * Complete record valid from 10 to 20 seconds, so a time of 15 falls inside it and 25 falls
     * after it.
     */
    private final ChannelRecord m_record = new ChannelRecord.Builder(
            new StationRecord(PATH, new Position(45.0, -75.0)), PATH, new Epoch(10.0, 20.0))
            .setInstrument(new InstrumentRecord(INSTRUMENT)).build();

    @Test
    public void prefersACompleteRecordAndFallsBackToTheIncompleteEntry() {
        // Incomplete entry open from 0 onward; it covers 25 but not -5.
        m_cache.putIncompleteRecord(PATH, new Epoch(0.0));
        m_cache.nullSafePut(m_record);

        assertEquals(m_record, m_cache.getPreferComplete(PATH, 15.0).getRecord());
        assertTrue(m_cache.getPreferComplete(PATH, 25.0).containsIncompleteRecord());
        // At -5 neither the record (starting at 10) nor the incomplete entry (starting at 0)
        // applies.
        assertNull(m_cache.getPreferComplete(PATH, -5.0));
        assertEquals(m_record, m_cache.getPreferComplete(INSTRUMENT, 1, 15.0).getRecord());
        assertEquals(m_record, m_cache.getPreferComplete(INSTRUMENT, 15.0).getRecord());
    }

    @Test
    public void positionQueryRejectsACachedRecordThatIsTooFar() {
        m_cache.nullSafePut(m_record);
        BandId band = BandId.get(INSTRUMENT, BandId.getTimeSeriesBandName(1));

        // The query point is 0.1 degree of longitude from the station, about 8 km at latitude 45,
        // so it lies inside the 50.0 radius; the point (10, 10) below is thousands of kilometres
        // away.
        assertEquals(m_record, BinderCacheQuery.createForGixt(15.0, band, 1, new Position(45.0, -75.1), 50.0)
                .getFromCache(m_cache).getRecord());
        assertNull(BinderCacheQuery.createForGixt(15.0, band, 1, new Position(10.0, 10.0), 50.0)
                .getFromCache(m_cache));

        // Once an incomplete entry exists for the instrument and index 1, the same far query
        // returns that entry instead of null.
        m_cache.putIncompleteRecord(INSTRUMENT, 1, new Epoch(0.0));
        assertTrue(BinderCacheQuery.createForGixt(15.0, band, 1, new Position(10.0, 10.0), 50.0)
                .getFromCache(m_cache).containsIncompleteRecord());
    }
}
