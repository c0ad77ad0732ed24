// Stand-in for the maker's ca.syberia.field library, which no registry serves: the source of a SEED
// stream, named by its station and location; its model and serial are the unknown ones.
package ca.syberia.field;

import ca.syberia.util.channelpath.StationPath;

import java.util.Objects;

public final class SeedInstrumentId extends InstrumentId {

    private final StationPath m_stationPath;
    private final String m_location;

    private SeedInstrumentId(StationPath stationPath, String location) {
        super(UNKNOWN_MODEL, UNKNOWN_SERIAL);
        m_stationPath = stationPath;
        m_location = location == null ? "" : location;
    }

    public static SeedInstrumentId get(StationPath stationPath, String location) {
        return new SeedInstrumentId(stationPath, location);
    }

    public StationPath getStationPath() {
        return m_stationPath;
    }

    public String getLocation() {
        return m_location;
    }

    @Override
    public String getModelString() {
        return "";
    }

    @Override
    public String getString() {
        return m_stationPath.getPath() + "." + m_location;
    }

    @Override
    public boolean isSeed() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && m_stationPath.equals(((SeedInstrumentId) obj).m_stationPath)
                && m_location.equals(((SeedInstrumentId) obj).m_location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_stationPath, m_location);
    }
}
