// Stand-in for the maker's ca.syberia.util library, which no registry serves: NET.STA.
package ca.syberia.util.channelpath;

import java.util.Objects;

public class StationPath {

    private final String m_network;
    private final String m_station;

    public StationPath(String network, String station) {
        m_network = network;
        m_station = station;
    }

    public String getNetwork() {
        return m_network;
    }

    public String getStation() {
        return m_station;
    }

    public String getPath() {
        return m_network + "." + m_station;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StationPath)) {
            return false;
        }
        StationPath that = (StationPath) obj;
        return Objects.equals(m_network, that.m_network) && Objects.equals(m_station, that.m_station);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_network, m_station);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
