// Stand-in for the maker's ca.syberia.util library, which no registry serves: NET.STA.alias of an
// instrument at a station.
package ca.syberia.util.channelpath;

import java.util.Objects;

public class InstrumentPath implements Indexable {

    private final StationPath m_stationPath;
    private final String m_alias;

    public InstrumentPath(String network, String station, String alias) {
        m_stationPath = new StationPath(network, station);
        m_alias = alias;
    }

    @Override
    public StationPath getStationPath() {
        return m_stationPath;
    }

    @Override
    public String getIndexableName() {
        return m_stationPath.getPath() + "." + m_alias;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InstrumentPath)) {
            return false;
        }
        InstrumentPath that = (InstrumentPath) obj;
        return m_stationPath.equals(that.m_stationPath) && Objects.equals(m_alias, that.m_alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_stationPath, m_alias);
    }
}
