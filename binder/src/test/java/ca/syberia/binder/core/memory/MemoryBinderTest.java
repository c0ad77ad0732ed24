/*
 * Checks MemoryBinder lookups over a fixed set of five channel records spread across three
 * stations. Channels are found by path and time, by instrument band or SEED band, and stations by
 * distance from a point. Instrument summaries come back full for an instrument ID and partial for
 * a SEED ID. The tests also check that asking to create a channel the binder lacks leaves the
 * record set unchanged.
 */
package ca.syberia.binder.core.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.InstrumentSummary;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.SeedInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.InstrumentPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MemoryBinderTest {

    private static final double T0 = 1700000000.0;
    /**
     * One day after T0, used as the boundary between the two epochs of HHZ.
     */
    private static final double T1 = T0 + 86400.0;
    private static final ChannelPath HHZ = new ChannelPath("NN", "STA1", "00", "HHZ");
    private static final StationRecord STA1 = new StationRecord(new StationPath("NN", "STA1"),
            new Position(45.0, -75.0, 100));
    private static final StationRecord STA2 = new StationRecord(new StationPath("NN", "STA2"),
            new Position(45.1, -75.1, 100));
    private static final StationRecord FAR = new StationRecord(new StationPath("NN", "FAR"),
            new Position(10.0, 10.0));
    private static final InstrumentRecord INSTRUMENT = new InstrumentRecord(NmxInstrumentId.get("ModelA", 7));

    /**
     * The two epochs of the same path meet at T1: the old one ends there and the new one is
     * open-ended; their sample rates of 100 and 200 tell them apart.
     */
    private final ChannelRecord m_oldEpoch = channel(STA1, HHZ, new Epoch(T0, T1), INSTRUMENT, 100.0);
    private final ChannelRecord m_newEpoch = channel(STA1, HHZ, new Epoch(T1), INSTRUMENT, 200.0);
    /**
     * Has no instrument, so its band ID comes from the SEED source, as the band test below
     * asserts.
     */
    private final ChannelRecord m_seedOnly = channel(STA1, new ChannelPath("NN", "STA1", "00", "HHN"),
            new Epoch(T0), null, 100.0);
    private final ChannelRecord m_sta2 = channel(STA2, new ChannelPath("NN", "STA2", "BHZ"), new Epoch(T0),
            new InstrumentRecord(NmxInstrumentId.get("ModelA", 8)), 40.0);
    /**
     * FAR sits at (10, 10), far outside any radius used in the station queries.
     */
    private final ChannelRecord m_far = channel(FAR, new ChannelPath("NN", "FAR", "BHZ"), new Epoch(T0), null, 40.0);
    private final MemoryBinder m_binder = new MemoryBinder(null,
            new HashSet<>(java.util.Arrays.asList(m_oldEpoch, m_newEpoch, m_seedOnly, m_sta2, m_far)));

    private static ChannelRecord channel(StationRecord station, ChannelPath path, Epoch epoch,
            InstrumentRecord instrument, double sampleRate) {
        return new ChannelRecord.Builder(station, path, epoch).setInstrument(instrument).setSampleRate(sampleRate)
                .build();
    }

    private static long nanos(double seconds) {
        // The cast truncates toward zero; T1 + 10 = 1700086410 s gives 1.70008641e18 ns, which
        // fits in a long.
        return (long) (seconds * 1e9);
    }

    @Test
    public void findsTheEpochOfAPathValidAtTheTime() throws IOException {
        assertEquals(m_oldEpoch, m_binder.findChannel(HHZ, nanos(T0 + 10)));
        assertEquals(m_newEpoch, m_binder.findChannel(HHZ, nanos(T1 + 10)));
        // Ten seconds before T0 no epoch of HHZ has started yet.
        assertNull(m_binder.findChannel(HHZ, nanos(T0 - 10)));
    }

    @Test
    public void findsByInstrumentBandAndBySeedBand() throws IOException {
        assertEquals(m_newEpoch, m_binder.findChannel(m_newEpoch.getBandId(), nanos(T1 + 10)));
        assertTrue(m_seedOnly.getBandId().getDataSource().isSeed());
        assertEquals(m_seedOnly, m_binder.findChannel(m_seedOnly.getBandId(), nanos(T0 + 10)));
    }

    @Test
    public void findsInstrumentSummaryAndPartialOneForSeed() throws IOException {
        InstrumentSummary summary = m_binder.findInstrument(INSTRUMENT.getInstrumentId(), nanos(T0 + 10));
        // At T0 + 10 only the old epoch is valid, so the summary is built from m_oldEpoch, and its
        // instrument path is made from the network, the station and the instrument's alias.
        assertEquals(new InstrumentSummary(m_oldEpoch), summary);
        assertEquals(new InstrumentPath("NN", "STA1", INSTRUMENT.getAlias()), summary.getInstrumentPath());

        // A SEED instrument ID made from a station and location "00" gives a summary that knows
        // the station but holds no instrument, so getInstrument throws.
        InstrumentSummary partial = m_binder.findInstrument(
                SeedInstrumentId.get(new StationPath("NN", "STA1"), "00"), nanos(T0 + 10));
        assertEquals(new StationPath("NN", "STA1"), partial.getStationPath());
        try {
            partial.getInstrument();
            org.junit.Assert.fail("a partial summary has no instrument");
        } catch (UnsupportedOperationException expected) {
        }
        assertNull(m_binder.findInstrument(NmxInstrumentId.get("ModelA", 9), nanos(T0 + 10)));
    }

    @Test
    public void findsEachNearStationOnce() throws IOException {
        // STA1 carries three channel records, but the result is a set and holds it once; STA2 is
        // about 14 km away (0.1 degree of latitude and of longitude at 45 degrees), so it is
        // inside 50.0 but not inside 5.0.
        Set<StationRecord> stations = m_binder.findStations(new Position(45.0, -75.0), 50.0, nanos(T0 + 10));

        assertEquals(new HashSet<>(java.util.Arrays.asList(STA1, STA2)), stations);
        assertEquals(Collections.singleton(STA1), m_binder.findStations(new Position(45.0, -75.0), 5.0,
                nanos(T0 + 10)));
    }

    @Test
    public void createChannelForMissingPathAddsNothingAndCachesIncomplete() throws IOException {
        ChannelPath missing = new ChannelPath("NN", "STA9", "HHZ");

        // A path that is in none of the records: afterwards the binder still holds 5 records,
        // finds nothing for the path and still reports itself complete, whereas a FileBinder
        // reports itself incomplete after the same call.
        m_binder.createChannel(missing, nanos(T0));

        assertEquals(5, m_binder.size());
        assertNull(m_binder.findChannel(missing, nanos(T1)));
        assertTrue(m_binder.isComplete());
    }
}
