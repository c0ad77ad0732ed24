// Stand-in for the maker's ca.syberia.field library, which no registry serves: a band of data from
// one source. Time-series bands are named by their channel index; SEED bands by their channel code;
// any other band of an instrument is a metadata band.
package ca.syberia.field;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BandId {

    private static final String TIME_SERIES_PREFIX = "TimeSeries";
    private static final Pattern TIME_SERIES_NAME = Pattern.compile(TIME_SERIES_PREFIX + "([0-9]+)");

    private final InstrumentId m_dataSource;
    private final NmxField m_bandName;

    private BandId(InstrumentId dataSource, NmxField bandName) {
        m_dataSource = dataSource;
        m_bandName = bandName;
    }

    public static BandId get(InstrumentId dataSource, NmxField bandName) {
        return new BandId(dataSource, bandName);
    }

    public static BandId get(InstrumentId dataSource, String channelCode) {
        return new BandId(dataSource, new NmxField(channelCode));
    }

    public static NmxField getTimeSeriesBandName(int channelIndex) {
        return new NmxField(TIME_SERIES_PREFIX + channelIndex);
    }

    public InstrumentId getDataSource() {
        return m_dataSource;
    }

    public NmxField getBandName() {
        return m_bandName;
    }

    public boolean hasChannelIndex() {
        return isTimeSeries() || m_dataSource.isSeed();
    }

    /**
     * Only for a time-series band.
     */
    public int getChannelIndex() {
        Matcher matcher = timeSeriesMatcher();
        if (!matcher.matches()) {
            throw new IllegalStateException("Not a time-series band: " + this);
        }
        return Integer.parseInt(matcher.group(1));
    }

    public boolean isMeta() {
        return !m_dataSource.isSeed() && !isTimeSeries();
    }

    private boolean isTimeSeries() {
        return timeSeriesMatcher().matches();
    }

    private Matcher timeSeriesMatcher() {
        return TIME_SERIES_NAME.matcher(String.valueOf(m_bandName));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BandId)) {
            return false;
        }
        BandId that = (BandId) obj;
        return Objects.equals(m_dataSource, that.m_dataSource) && Objects.equals(m_bandName, that.m_bandName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_dataSource, m_bandName);
    }

    @Override
    public String toString() {
        return m_dataSource + "/" + m_bandName;
    }
}
