/*
 * Presents a ChannelRecord as a Responsible by forwarding each metadata getter to the wrapped
 * record. The response URL is kept alongside it, because the record itself does not supply it.
 */
package ca.syberia.binder.response;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.geographic.Position;
import ca.syberia.range.TimeRange;
import ca.syberia.response.Responsible;
import ca.syberia.util.channelpath.ChannelPath;

import java.net.URL;

/**
 * A Responsible backed by a channel record.
 */
public class ChannelRecordResponsible
        implements Responsible {
    private final URL m_responseUrl;
    private final ChannelRecord m_channelRecord;

    /**
     * Neither argument is checked for null. Every getter reads the record on each call rather than
     * copying its values here.
     */
    public ChannelRecordResponsible(URL responseUrl, ChannelRecord channelRecord) {
        m_channelRecord = channelRecord;
        m_responseUrl = responseUrl;
    }

    public ChannelPath getChannelPath() {
        return m_channelRecord.getChannelPath();
    }

    public TimeRange getValidTimeRange() {
        return m_channelRecord.getValidTimeRange();
    }

    public Double getSampleRate() {
        return m_channelRecord.getSampleRate();
    }

    public Double getAzimuth() {
        return m_channelRecord.getAzimuth();
    }

    public Double getDip() {
        return m_channelRecord.getDip();
    }

    public Position getMapLocation() {
        return m_channelRecord.getMapLocation();
    }

    public String getNetworkName() {
        return m_channelRecord.getNetworkName();
    }

    public String getStationName() {
        return m_channelRecord.getStationName();
    }

    /**
     * FileBinder.getResponsible builds this URL from the record's response path, resolved against
     * the directory of the record's source file.
     */
    public URL getResponseUrl() {
        return m_responseUrl;
    }
}
