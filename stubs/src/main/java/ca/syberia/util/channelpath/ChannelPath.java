// Stand-in for the maker's ca.syberia.util library, which no registry serves: NET.STA.LOC.CHA, with
// LOC empty when there is no location code.
package ca.syberia.util.channelpath;

import ca.syberia.util.StringHelper;

import java.util.Objects;

public class ChannelPath implements Indexable {

    private final StationPath m_stationPath;
    /**
     * Never null: a null location is kept as the empty one, so the two compare equal.
     */
    private final String m_location;
    private final String m_channel;

    public ChannelPath(String network, String station, String channel) {
        this(network, station, null, channel);
    }

    public ChannelPath(String network, String station, String location, String channel) {
        m_stationPath = new StationPath(network, station);
        m_location = location == null ? "" : location;
        m_channel = channel;
    }

    public String getNetwork() {
        return m_stationPath.getNetwork();
    }

    public String getStation() {
        return m_stationPath.getStation();
    }

    public String getLocation() {
        return m_location;
    }

    public String getChannel() {
        return m_channel;
    }

    @Override
    public StationPath getStationPath() {
        return m_stationPath;
    }

    public boolean hasLocationCode() {
        return !StringHelper.isBlank(m_location);
    }

    public boolean isSameStation(String network, String station) {
        return m_stationPath.equals(new StationPath(network, station));
    }

    public String getPath() {
        return m_stationPath.getPath() + "." + m_location + "." + m_channel;
    }

    @Override
    public String getIndexableName() {
        return getPath();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelPath)) {
            return false;
        }
        ChannelPath that = (ChannelPath) obj;
        return m_stationPath.equals(that.m_stationPath) && m_location.equals(that.m_location)
                && Objects.equals(m_channel, that.m_channel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_stationPath, m_location, m_channel);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
