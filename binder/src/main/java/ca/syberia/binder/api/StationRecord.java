/*
 * Holds one station's identity, map position and optional network and station names as an
 * immutable value, and writes them into the shared CSV value array keyed by RecordMap ordinals.
 * Every constructor ends in the four-argument StationPath constructor, which rejects a null path;
 * the position and both names may be null. Equality and hashing cover the same four fields, so two
 * records with the same station path but different names or positions are distinct.
 */
package ca.syberia.binder.api;

import ca.syberia.geographic.Position;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;

/**
 * Instances are immutable.
 */
public class StationRecord implements CsvRecord {

    private final StationPath m_stationPath;

    private final Position m_mapLocation;

    private final String m_networkName;

    private final String m_stationName;

    public StationRecord(ChannelPath channelPath, Position mapLocation) {
        // A null channel path is passed on as a null station path, so the main constructor raises
        // IllegalArgumentException rather than this call failing on the dereference.
        this(channelPath == null ? null : channelPath.getStationPath(), mapLocation, null, null);
    }

    public StationRecord(ChannelPath channelPath, Position mapLocation, String networkName, String stationName) {
        this(channelPath.getStationPath(), mapLocation, networkName, stationName);
    }

    public StationRecord(StationPath stationPath, Position mapLocation) {
        this(stationPath, mapLocation, null, null);
    }

    public StationRecord(StationPath stationPath, Position mapLocation, String networkName,
            String stationName) {

        if (stationPath == null) {
            throw new IllegalArgumentException("StationId cannot be null.");
        }

        m_stationPath = stationPath;
        m_mapLocation = mapLocation;
        m_networkName = networkName;
        m_stationName = stationName;
    }

    public final StationPath getStationPath() {
        return m_stationPath;
    }

    @SuppressWarnings("nullness")
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (!(obj instanceof StationRecord))
            return false;

        final StationRecord record = (StationRecord) obj;

        // Any StationRecord, including a subclass instance, is compared field by field through
        // allAttributesEqual, which subclasses can override.
        return allAttributesEqual(record);
    }

    protected boolean allAttributesEqual(StationRecord record) {
        return EqualsHelper.equalsCheckingNull(m_mapLocation, record.m_mapLocation) &&
                EqualsHelper.equalsCheckingNull(m_networkName, record.m_networkName) &&
                EqualsHelper.equalsCheckingNull(m_stationName, record.m_stationName) &&
                EqualsHelper.equalsCheckingNull(m_stationPath, record.m_stationPath);
    }

    @Override
    public int hashCode() {
        // Standard 17 and 31 accumulation over the same four fields that allAttributesEqual
        // compares.
        int result = 17;
        result = 31 * result + RecordHelper.hashCodeOrNull(m_stationPath);
        result = 31 * result + RecordHelper.hashCodeOrNull(m_mapLocation);
        result = 31 * result + RecordHelper.hashCodeOrNull(m_networkName);
        result = 31 * result + RecordHelper.hashCodeOrNull(m_stationName);
        return result;
    }

    @SuppressWarnings("nullness")
    @Override
    public String[] addRecordValues(
            String[] values,
            DateFormatter dateFormatter) {

        // Fills only the station columns of the caller's array, which must be at least as long as
        // RecordMap.values() so every ordinal used here is a valid index; all other columns keep
        // their contents and the same array is returned.
        values[RecordMap.NETWORK_CODE.ordinal()] = getStationPath().getNetwork();
        values[RecordMap.NETWORK_NAME.ordinal()] = getNetworkName();

        values[RecordMap.STATION_CODE.ordinal()] = getStationPath().getStation();
        values[RecordMap.STATION_NAME.ordinal()] = getStationName();

        // Latitude, longitude and altitude are written only for a real location; when the position
        // is absent or is a null location, those three slots keep whatever the caller put there.
        if (getMapLocation() != null && !getMapLocation().isNullLocation()) {

            values[RecordMap.LATITUDE.ordinal()] = Double.toString(getMapLocation().getLatitudeDegrees());
            values[RecordMap.LONGITUDE.ordinal()] = Double.toString(getMapLocation().getLongitudeDegrees());

            // An unknown altitude is written as null rather than as a number.
            final String altitude = getMapLocation().hasKnownAltitude() ?
                    Integer.toString(getMapLocation().getAltitude()) :
                    null;

            values[RecordMap.ALTITUDE.ordinal()] = altitude;
        }

        return values;
    }

    public Position getMapLocation() {
        return m_mapLocation;
    }

    public String getNetworkName() {
        return m_networkName;
    }

    public String getStationName() {
        return m_stationName;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        // A fresh array sized to RecordMap leaves the columns this record does not set as null,
        // which StringBuilder prints as the text null; every value, the last included, is followed
        // by a comma.
        final String[] recordValues = addRecordValues(new String[RecordMap.values().length],
                DateFormats.getISO8601StrictWithMillis());

        for (String value : recordValues) {
            buffer.append(value);
            buffer.append(",");
        }

        return buffer.toString();
    }
}
