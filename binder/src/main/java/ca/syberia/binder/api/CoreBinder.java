/*
 * Operations shared by binders: creating channels, finding channels, instruments and stations as
 * of a given time, reporting errors and managing connection and completion state. Creation and
 * lookups may throw IOException.
 */
package ca.syberia.binder.api;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

/**
 * Shared Binder methods
 */
public interface CoreBinder {

    /**
     * Interface fields are implicitly static and final; these mark state-of-health channels. The
     * SOH code matches none of ChannelRecord's guessing patterns, so guessing from it gives a null
     * index.
     */
    public static int CHANNEL_INDEX_SOH = 1000;
    public static String CHANNEL_CODE_SOH = "SOH";

    /**
     * factory type method
     */
    void createChannel(ChannelPath newChannel,
                       long channelCreationTime) throws IOException;

    /**
     * factory type method
     */
    void createChannel(Position position, double range, BandId bid,
                       long channelCreationTime) throws IOException;

    ChannelRecord findChannel(ChannelPath cid, long forTime) throws IOException;

    ChannelRecord findChannel(BandId bid, long forTime) throws IOException;

    InstrumentSummary findInstrument(InstrumentId iid, long forTime) throws IOException;

    /**
     * The radius is in kilometres.
     */
    Set<StationRecord> findStations(Position location, double radiusKm,
                                    long endTime) throws IOException;

    URL getBinderUnknown();

    void reportError(Throwable error);

    boolean isComplete() throws IOException;

    void update();

    boolean isConnected();

    void close();

}
