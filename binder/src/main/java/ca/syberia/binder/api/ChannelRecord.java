/*
 * Holds one channel's identity, orientation, sampling settings and validity epoch, and writes them
 * into a CSV row. Records come either from the two direct constructors, which leave every optional
 * attribute null, or from the nested Builder, which also derives an instrument path from the
 * channel path and the instrument alias. When no channel index is given, it is guessed from the
 * channel code. To write a row, addRecordValues lets the station and instrument records fill their
 * columns first and then writes the channel columns, placing each one at its RecordMap ordinal.
 */
package ca.syberia.binder.api;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.SeedInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.InstrumentPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * The position of a pattern in REGEX_CHANNELS, plus one, becomes the guessed channel index, so
 * reordering the array changes every guessed index.
 */
public final class ChannelRecord implements CsvRecord, IndexableRecord {

    /**
     * regular expressions used to guess channel index
     */
    static final Pattern[] REGEX_CHANNELS = {
            Pattern.compile(".*(Z|A|U)$", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*(N|B|1|V)$", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*(E|C|2|W)$", Pattern.CASE_INSENSITIVE)};

    /**
     * The Builder requires this parent station but the direct constructors do not; getMapLocation,
     * getNetworkName and getStationName dereference it.
     */
    private final StationRecord m_stationRecord;
    private final ChannelPath m_channelPath;
    /**
     * Null when the index was neither given nor guessable; it is then written as an empty CSV
     * cell, and getBandName returns null.
     */
    private final Integer m_channelIndex;
    private final Double m_azimuth;
    private final Double m_dip;
    private final Double m_sampleRate;
    private final String m_sensorName;
    private final String m_responsePath;
    private final InstrumentRecord m_instrumentRecord;
    /**
     * Derived rather than supplied: only the Builder constructor sets it, and only when both the
     * channel path and the instrument are present.
     */
    private final InstrumentPath m_instrumentPath;
    private final Epoch m_validEpoch;
    /**
     * Exposed through getSource only; it is not written to CSV and takes no part in equals or
     * hashCode.
     */
    private final URL m_source;

    public ChannelRecord(StationRecord stationRecord, ChannelPath channelPath,
                         Epoch validEpoch) {
        // The index is guessed from the channel code, so a code of BHZ gives 1.
        this(stationRecord, channelPath,
                guessChannelIndex(channelPath), validEpoch);
    }

    public ChannelRecord(StationRecord stationRecord, ChannelPath channelPath,
                         Integer channelIndex, Epoch validEpoch) {
        m_stationRecord = stationRecord;
        m_channelPath = channelPath;

        m_channelIndex = channelIndex;
        m_validEpoch = validEpoch;

        // This path sets every optional attribute, including the instrument path, to null;
        // attaching them requires the Builder.
        m_source = null;
        m_azimuth = null;
        m_dip = null;
        m_responsePath = null;
        m_sampleRate = null;
        m_sensorName = null;
        m_instrumentRecord = null;
        m_instrumentPath = null;
    }

    public ChannelRecord(final Builder builder) {
        m_stationRecord = builder.m_stationRecord;
        m_channelPath = builder.m_channelPath;
        m_azimuth = builder.m_azimuth;
        m_dip = builder.m_dip;
        m_responsePath = builder.m_responsePath;
        m_sampleRate = builder.m_sampleRate;
        m_sensorName = builder.m_sensorName;
        m_channelIndex = builder.m_channelIndex;
        m_instrumentRecord = builder.m_instrumentRecord;
        m_validEpoch = builder.m_validEpoch;
        m_source = builder.m_source;

        // The instrument path takes its network and station from the channel path and uses the
        // instrument alias as its last part, so a named instrument is keyed by its name and an
        // unnamed one by its id string.
        if ((m_channelPath != null) && (m_instrumentRecord != null)) {
            m_instrumentPath = new InstrumentPath(
                    m_channelPath.getNetwork(),
                    m_channelPath.getStation(),
                    m_instrumentRecord.getAlias());
        } else {
            m_instrumentPath = null;
        }
    }

    private boolean isValidLocationCode() {
        return m_channelPath.hasLocationCode();
    }

    @Override
    public String[] addRecordValues(String[] values, DateFormatter dateFormatter) {
        // first get the parent values
        if (m_stationRecord != null) {
            // Parents fill their columns first, and the channel values below are written
            // afterwards, so they win for any column set by both.
            m_stationRecord.addRecordValues(values, dateFormatter);
        }

        if (m_instrumentRecord != null) {
            m_instrumentRecord.addRecordValues(values, dateFormatter);
        }

        // then add the channel specific values
        if (isValidLocationCode()) {
            // Without a location code, the location column keeps whatever the array already held.
            values[RecordMap.LOCATION_CODE.ordinal()] = getLocationCode();
        }

        // A null index becomes an empty string through RecordHelper.
        values[RecordMap.CHANNEL_INDEX.ordinal()] = RecordHelper.convertInteger(m_channelIndex);

        values[RecordMap.CHANNEL_CODE.ordinal()] = getChannelCode();

        values[RecordMap.AZIMUTH.ordinal()] = RecordHelper.convertDouble(m_azimuth);
        values[RecordMap.DIP.ordinal()] = RecordHelper.convertDouble(m_dip);

        values[RecordMap.RESPONSE_URI.ordinal()] = getResponsePath();
        values[RecordMap.SENSOR_NAME.ordinal()] = getSensorName();
        values[RecordMap.SAMPLE_RATE.ordinal()] = RecordHelper.convertDouble(getSampleRate());

        // Start defaults to 0.0 when there is no epoch or its start is not positive, so the start
        // column is always written; a start of -5.0, for example, is written as time 0.0.
        double startTime = 0.0d;
        if (getValidEpoch() != null) {
            if (getValidEpoch().getStart() > 0.0) {
                startTime = getValidEpoch().getStart();
            }
        }
        values[RecordMap.START_TIME.ordinal()] = dateFormatter.format(startTime);

        // End is written only when it is non-null and positive; an open-ended epoch leaves the end
        // column untouched.
        if (getValidEpoch() != null) {
            if (getValidEpoch().getEnd() != null) {
                if (getValidEpoch().getEnd() > 0.0) {
                    values[RecordMap.END_TIME.ordinal()] = dateFormatter.format(getValidEpoch().getEnd());
                }
            }
        }

        // Returns the same array it was given, now filled in.
        return values;
    }

    /**
     * Compares ten fields with null-safe checks; the source URL and the derived instrument path
     * are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (obj.getClass() != ChannelRecord.class)) {
            return false;
        } else {
            ChannelRecord that = (ChannelRecord) obj;

            return (EqualsHelper.equalsCheckingNull(m_stationRecord, that.m_stationRecord))
                    && (EqualsHelper.equalsCheckingNull(m_channelIndex, that.m_channelIndex))
                    && (EqualsHelper.equalsCheckingNull(m_channelPath, that.m_channelPath))
                    && (EqualsHelper.equalsCheckingNull(m_azimuth, that.m_azimuth))
                    && (EqualsHelper.equalsCheckingNull(m_dip, that.m_dip))
                    && (EqualsHelper.equalsCheckingNull(m_sensorName, that.m_sensorName))
                    && (EqualsHelper.equalsCheckingNull(m_sampleRate, that.m_sampleRate))
                    && (EqualsHelper.equalsCheckingNull(m_responsePath, that.m_responsePath))
                    && (EqualsHelper.equalsCheckingNull(m_instrumentRecord, that.m_instrumentRecord))
                    && (EqualsHelper.equalsCheckingNull(m_validEpoch, that.m_validEpoch));
        }
    }

    /**
     * Hashes the same ten fields as equals, in the same order, starting at 17 with multiplier 31
     * and counting null fields as 0, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = 17;

        result = (31 * result) + RecordHelper.hashCodeOrNull(m_stationRecord);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_channelIndex);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_channelPath);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_azimuth);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_dip);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_sensorName);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_sampleRate);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_responsePath);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_instrumentRecord);
        result = (31 * result) + RecordHelper.hashCodeOrNull(m_validEpoch);

        return result;
    }

    public ChannelPath getChannelPath() {
        return m_channelPath;
    }

    public String getChannelCode() {
        return m_channelPath.getChannel();
    }

    public Double getAzimuth() {
        return m_azimuth;
    }

    public Double getDip() {
        return m_dip;
    }

    public String getResponsePath() {
        return m_responsePath;
    }

    public URL getSource() {
        return m_source;
    }

    /**
     * With a known instrument, the band id comes from the instrument id and the index-derived band
     * name, which is null without an index; otherwise it is built from a SEED-style id of station
     * path and location, plus the raw channel code.
     */
    public BandId getBandId() {
        BandId rval = null;

        if (getInstrument() != null && getInstrument().getInstrumentId().isKnown()) {
            // use an instrument source generated band id
            rval = BandId.get(m_instrumentRecord.getInstrumentId(),
                    getBandName());
        } else {
            SeedInstrumentId instrumentId = SeedInstrumentId.get(
                    getChannelPath().getStationPath(),
                    getChannelPath().getLocation());

            rval = BandId.get(instrumentId, getChannelPath().getChannel());
        }

        return rval;
    }

    public NmxField getBandName() {
        NmxField rval = null;


        // The band name depends only on the channel index.
        if (hasChannelIndex()) {
            rval = BandId.getTimeSeriesBandName(getChannelIndex());

        }
        return rval;
    }

    public Epoch getValidEpoch() {
        return m_validEpoch;
    }

    /**
     * defaults to a guessed Index, see guessChannelIndex
     */
    public boolean hasChannelIndex() {
        return !(m_channelIndex == null);
    }

    public Integer getChannelIndex() {
        return m_channelIndex;
    }

    /**
     * Start seconds are converted to nanoseconds and truncated to long; a null end gives an open
     * range reaching Long.MAX_VALUE. A non-null valid epoch is required.
     */
    public TimeRange getValidTimeRange() {
        long startTime = (long) Time.secondsToNanos(
                getValidEpoch().getStart());

        Double end = getValidEpoch().getEnd();

        InclusiveExclusiveTimeRange range = null;

        if (end == null) {
            range = new InclusiveExclusiveTimeRange(startTime, Long.MAX_VALUE);
        } else {
            range = new InclusiveExclusiveTimeRange(startTime, (long) Time.secondsToNanos(end));
        }

        return range;
    }

    public String getLocationCode() {
        return m_channelPath.getLocation();
    }

    public Double getSampleRate() {
        return m_sampleRate;
    }

    public String getSensorName() {
        return m_sensorName;
    }

    public StationRecord getStation() {
        return m_stationRecord;
    }

    public InstrumentRecord getInstrument() {
        return m_instrumentRecord;
    }

    public InstrumentPath getInstrumentPath() {

        return m_instrumentPath;
    }

    /**
     * true if this channels instrument is the same as the supplied id
     */
    public boolean isInstrument(InstrumentId iid) {
        // A channel without an instrument matches no id.
        boolean rval = false;

        if (m_instrumentRecord != null) {
            rval = m_instrumentRecord.getInstrumentId().equals(iid);
        }


        return rval;
    }

    public boolean isValidAt(double time) {
        // Delegates to the epoch, which must be non-null.
        return m_validEpoch.contains(time);
    }

    /**
     * parse the index from the channel
     */
    public static Integer guessChannelIndex(ChannelPath channelPath) {
        Integer rval = null;

        // A null channel code yields null.
        if (channelPath.getChannel() != null) {

            // Worked cases: "3" parses directly to 3; "HH1" ends in 1 and matches the second
            // pattern, giving 2; "bhe" matches the third pattern case-insensitively, giving 3;
            // "SOH" matches nothing and stays null.
            String code = channelPath.getChannel().trim();

            // first attempt to parse channel as an integer
            if (code.matches("^[0-9]$")) {
                // Only a single digit is parsed here, so "1" gives 1 while "12" falls through to
                // the patterns and, ending in 2, gives 3.
                rval = Integer.valueOf(code);
            }

            if (rval == null) {
                // attempt to use the SEED convention
                for (int i = 0; i < REGEX_CHANNELS.length; i++) {

                    // The pattern endings do not overlap, so at most one matches, and the break
                    // only ends the search early.
                    if (REGEX_CHANNELS[i].matcher(code).matches()) {
                        // one based
                        rval = Integer.valueOf(i + 1);
                        break;
                    }
                }
            }
        }

        return rval;
    }

    public String toString() {
        // Falls back to "??" when no channel path is set.
        return m_channelPath == null ? "??" : m_channelPath.toString();
    }


    public Position getMapLocation() {
        // Station-level values are delegated to the station record, which must be present.
        return m_stationRecord.getMapLocation();
    }

    public String getNetworkName() {
        return m_stationRecord.getNetworkName();
    }

    public String getStationName() {
        return m_stationRecord.getStationName();
    }

    // we return the contained indexable
    public ChannelPath getIndexable() {
        // The channel path is the key this record is indexed under, narrowing IndexableRecord's
        // Indexable return type to ChannelPath.
        return m_channelPath;
    }

    public String getIndexableName() {
        return m_channelPath.getIndexableName();
    }

    public StationPath getStationPath() {
        return m_channelPath.getStationPath();
    }

    /**
     * The non-final fields may be set through the setters in any order before build, and each
     * setter returns the builder for chaining; build hands the builder to ChannelRecord, which
     * copies the fields and derives the instrument path.
     */
    public static class Builder implements RecordBuilder {
        final StationRecord m_stationRecord;
        final ChannelPath m_channelPath;
        final Integer m_channelIndex;
        final Epoch m_validEpoch;
        Double m_azimuth = null;
        Double m_dip = null;
        String m_responsePath = null;
        Double m_sampleRate;
        String m_sensorName;
        InstrumentRecord m_instrumentRecord;
        URL m_source;

        public Builder(StationRecord stationRecord,
                       ChannelPath channelPath,
                       Epoch validEpoch) {
            this(stationRecord, channelPath,
                    guessChannelIndex(channelPath), validEpoch);
        }

        public Builder(StationRecord stationRecord,
                       ChannelPath channelPath,
                       Integer channelIndex,
                       Epoch validEpoch) {
            super();
            // Only the station record is checked for null here.
            if (stationRecord == null) {
                throw new IllegalArgumentException("Station Record must not be null");
            }
            m_stationRecord = stationRecord;
            m_channelPath = channelPath;
            m_validEpoch = validEpoch;
            // a channelIndex can be set
            m_channelIndex = channelIndex;
        }

        public Builder setDip(Double dip) {
            m_dip = dip;
            return this;
        }

        public Builder setAzimuth(Double azimuth) {
            m_azimuth = azimuth;
            return this;
        }

        public Builder setResponsePath(String responsePath) {
            m_responsePath = responsePath;
            return this;
        }

        public Builder setSource(URL source) {
            m_source = source;
            return this;
        }

        public Builder setSampleRate(Double sampleRate) {
            m_sampleRate = sampleRate;
            return this;
        }


        public Builder setSensorName(String sensorName) {
            m_sensorName = sensorName;
            return this;
        }

        public Builder setInstrument(InstrumentRecord instrumentRecord) {
            m_instrumentRecord = instrumentRecord;
            return this;
        }

        @Override
        public ChannelRecord build() {
            return new ChannelRecord(this);
        }
    }


}
