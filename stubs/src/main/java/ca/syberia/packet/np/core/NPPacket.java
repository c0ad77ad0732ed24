// Stand-in for the maker's ca.syberia.packet library, which no registry serves: a packet of one
// band, whose header names the metadata band that goes with it.
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;

public class NPPacket implements NmxPacket {

    private final BandId m_bandId;
    private final Header m_header;
    private final long m_dataTime;
    private final boolean m_isCommandPacket;

    public NPPacket(BandId bandId, BandId metaBandId, long dataTimeNanos, boolean isCommandPacket) {
        m_bandId = bandId;
        m_header = new Header(metaBandId);
        m_dataTime = dataTimeNanos;
        m_isCommandPacket = isCommandPacket;
    }

    public BandId getBandId() {
        return m_bandId;
    }

    public Header getHeader() {
        return m_header;
    }

    @Override
    public boolean isCommandPacket() {
        return m_isCommandPacket;
    }

    @Override
    public BandId getDataBandId() {
        return m_bandId;
    }

    @Override
    public long getDataTime() {
        return m_dataTime;
    }

    @Override
    public String toString() {
        return "NPPacket " + m_bandId + " at " + m_dataTime + " ns";
    }

    public static class Header {

        private final BandId m_metaBandId;

        Header(BandId metaBandId) {
            m_metaBandId = metaBandId;
        }

        public BandId getMetaBandId() {
            return m_metaBandId;
        }
    }
}
