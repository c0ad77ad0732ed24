// Stand-in for the maker's ca.syberia.response library, which no registry serves: what an
// instrument response is looked up for.
package ca.syberia.response;

import ca.syberia.geographic.Position;
import ca.syberia.range.TimeRange;
import ca.syberia.util.channelpath.ChannelPath;

import java.net.URL;

public interface Responsible {

    ChannelPath getChannelPath();

    TimeRange getValidTimeRange();

    Double getSampleRate();

    Double getAzimuth();

    Double getDip();

    Position getMapLocation();

    String getNetworkName();

    String getStationName();

    URL getResponseUrl();
}
