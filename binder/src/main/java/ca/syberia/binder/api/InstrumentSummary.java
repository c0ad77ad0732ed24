/*
 * Ties one instrument to its station and validity epoch, and indexes it by an instrument path made
 * of network, station and instrument alias. It can be built from station and instrument, copied
 * from a ChannelRecord, or made partial from a path alone. In the partial case, the instrument,
 * station and epoch getters throw UnsupportedOperationException instead of returning null.
 */
package ca.syberia.binder.api;

import ca.syberia.util.EqualsHelper;
import ca.syberia.util.channelpath.InstrumentPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

public class InstrumentSummary implements IndexableRecord {

    private final InstrumentRecord m_instrument;
    private final StationRecord m_station;
    private final InstrumentPath m_instrumentPath;
    private final Epoch m_validEpoch;

    public InstrumentSummary(StationRecord station, InstrumentRecord instrument,
                             Epoch validEpoch) {

        m_station = station;
        m_instrument = instrument;
        m_validEpoch = validEpoch;
        // Station and instrument must both be non-null, since the path is built from the station
        // path and the instrument alias.
        m_instrumentPath = new InstrumentPath(m_station.getStationPath().getNetwork(),
                m_station.getStationPath().getStation(),
                m_instrument.getAlias());

    }

    public InstrumentSummary(ChannelRecord channelRecord) {

        m_station = channelRecord.getStation();
        m_instrument = channelRecord.getInstrument();
        m_validEpoch = channelRecord.getValidEpoch();
        // Takes the channel's derived instrument path as it is, which is null when that channel
        // had no instrument or no channel path.
        m_instrumentPath = channelRecord.getInstrumentPath();
    }

    /**
     * Allows us to create a partial InstrumentSummary object where the instrument record is unsupported
     */
    public InstrumentSummary(final InstrumentPath instrumentPath) {
        // Only the path is kept, so indexing works but the record getters throw.
        m_instrumentPath = instrumentPath;
        m_instrument = null;
        m_station = null;
        m_validEpoch = null;
    }

    public InstrumentRecord getInstrument() {
        if (m_instrument == null) {
            throw new UnsupportedOperationException("InstrumentRecord is not supported");
        }

        return m_instrument;
    }

    public StationRecord getStation() {
        if (m_station == null) {
            throw new UnsupportedOperationException("StationRecord is not supported");
        }

        return m_station;
    }

    public InstrumentPath getInstrumentPath() {
        return m_instrumentPath;
    }

    public Epoch getValidEpoch() {
        if (m_validEpoch == null) {
            throw new UnsupportedOperationException("Valid Epoch is not supported");
        }

        return m_validEpoch;
    }

    /**
     * Requires an exact class match; the instrument path is not compared, so equality rests on
     * instrument, station and epoch.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (obj.getClass() != InstrumentSummary.class)) {
            return false;
        } else {
            InstrumentSummary that = (InstrumentSummary) obj;

            return (EqualsHelper.equalsCheckingNull(m_instrument, that.m_instrument))
                    && (EqualsHelper.equalsCheckingNull(m_station, that.m_station))
                    && (EqualsHelper.equalsCheckingNull(m_validEpoch, that.m_validEpoch));
        }
    }

    @Override
    public int hashCode() {
        int result = 17;

        // The first field is added to 17 rather than multiplied; the fields hashed are exactly
        // those compared in equals.
        result += RecordHelper.hashCodeOrNull(m_instrument);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_station);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_validEpoch);

        return result;
    }

    public InstrumentPath getIndexable() {
        return m_instrumentPath;
    }

    public String getIndexableName() {

        // Requires a non-null instrument path.
        return m_instrumentPath.getIndexableName();
    }

    public StationPath getStationPath() {
        return m_instrumentPath.getStationPath();
    }
}
