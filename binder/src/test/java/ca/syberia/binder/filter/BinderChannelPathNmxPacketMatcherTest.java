/*
 * Checks the packet matcher that filters NP packets by channel path, using a MemoryBinder that
 * holds one channel, NN.STA1.HHZ, for band index 1 of one instrument. The binder is reached
 * through a service locator that is set globally before each test. A data packet passes when its
 * band maps to a channel path that the filter matches. A metadata packet passes only once that
 * same matcher has passed a data packet of the instrument. A filter that covers every path
 * collapses to the shared ALWAYS_MATCHER.
 */
package ca.syberia.binder.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CoreBinder;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.memory.MemoryBinder;
import ca.syberia.binder.services.BinderConfigurationReadOnly;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class BinderChannelPathNmxPacketMatcherTest {

    /**
     * 1.7e9 seconds as exact long arithmetic: 1.7e18 ns, below the long maximum of about 9.22e18.
     */
    private static final long TIME_NS = 1700000000L * 1000000000L;
    private static final InstrumentId INSTRUMENT = NmxInstrumentId.get("ModelA", 7);
    private static final BandId DATA_BAND = BandId.get(INSTRUMENT, BandId.getTimeSeriesBandName(1));
    private static final BandId META_BAND = BandId.get(INSTRUMENT, "Meta");

    /**
     * The calling program's part: the locator that hands out the binder.
     */
    @Before
    public void setBinderServiceLocator() {
        ChannelPath path = new ChannelPath("NN", "STA1", "HHZ");
        // The record takes channel index 1, so it belongs to DATA_BAND, and its epoch is open from
        // 0, so TIME_NS falls inside it.
        ChannelRecord record = new ChannelRecord.Builder(new StationRecord(path, new Position(45.0, -75.0)), path,
                1, new Epoch(0.0)).setInstrument(new InstrumentRecord(INSTRUMENT)).build();
        final CoreBinder binder = new MemoryBinder(null, Collections.singleton(record));
        // The lambda serves as the BinderServiceLocator; the service it returns hands out only the
        // binder, with a null configuration and a null last error.
        GlobalServiceLocator.setServiceLocator((BinderServiceLocator) () -> new BinderService() {
            @Override
            public CoreBinder getBinder() {
                return binder;
            }

            @Override
            public BinderConfigurationReadOnly getBinderConfiguration() {
                return null;
            }

            @Override
            public String getLastError() {
                return null;
            }
        });
    }

    @Test
    public void passesDataPacketsWhoseChannelPathMatches() {
        NPPacket packet = new NPPacket(DATA_BAND, META_BAND, TIME_NS, false);

        // The record's path has no location, which * accepts, and ? accepts the single character Z
        // in HHZ.
        assertTrue(BinderChannelPathNmxPacketMatcher.create("NN.STA1.*.HH?").matches(packet));
        assertFalse(BinderChannelPathNmxPacketMatcher.create("NN.STA2.*.*").matches(packet));
        // Band index 2 has no record in the binder, so even a wildcard filter for the station
        // rejects the packet.
        assertFalse(BinderChannelPathNmxPacketMatcher.create("NN.STA1.*.*").matches(
                new NPPacket(BandId.get(INSTRUMENT, BandId.getTimeSeriesBandName(2)), META_BAND, TIME_NS, false)));
    }

    @Test
    public void metadataPacketsGoByTheDataBandsRegisteredBefore() {
        NPPacket metaPacket = new NPPacket(META_BAND, META_BAND, TIME_NS, false);
        // A comma-separated list of filters; the second names an empty location and channel HHZ.
        NmxPacketMatcher matching = BinderChannelPathNmxPacketMatcher.create("XX.*, NN.STA1..HHZ");
        NmxPacketMatcher other = BinderChannelPathNmxPacketMatcher.create("NN.STA2.*.*");

        // No data packet has passed this matcher yet, so the metadata packet is rejected.
        assertFalse(matching.matches(metaPacket));
        matching.matches(new NPPacket(DATA_BAND, META_BAND, TIME_NS, false));
        // Only the first of these two data packets matches its filter, so only the first matcher
        // now passes the metadata packet.
        other.matches(new NPPacket(DATA_BAND, META_BAND, TIME_NS, false));

        assertTrue(matching.matches(metaPacket));
        assertFalse(other.matches(metaPacket));
    }

    @Test
    public void filterMatchingEveryPathGivesTheAlwaysMatcher() {
        assertSame(NmxPacketMatcher.ALWAYS_MATCHER, BinderChannelPathNmxPacketMatcher.create("*"));
        // A list that contains a filter covering all four parts also gives the shared matcher.
        assertSame(NmxPacketMatcher.ALWAYS_MATCHER, BinderChannelPathNmxPacketMatcher.create("NN.*, *.*.*.*"));
    }
}
