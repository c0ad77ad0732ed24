// Stand-in for the maker's ca.syberia.geographic library, which no registry serves: a point on the
// earth in degrees, with an altitude in whole metres when known.
package ca.syberia.geographic;

import java.util.Objects;

public class Position {

    private static final double EARTH_RADIUS_KM = 6371.0;

    public static final Position NULL_POSITION = new Position(Double.NaN, Double.NaN);

    private final double m_latitude;
    private final double m_longitude;
    /**
     * Null when the altitude is unknown.
     */
    private final Integer m_altitude;

    public Position(double latitude, double longitude) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_altitude = null;
    }

    public Position(double latitude, double longitude, double altitude) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_altitude = (int) Math.round(altitude);
    }

    public boolean isNullLocation() {
        return Double.isNaN(m_latitude) || Double.isNaN(m_longitude);
    }

    public double getLatitudeDegrees() {
        return m_latitude;
    }

    public double getLongitudeDegrees() {
        return m_longitude;
    }

    public boolean hasKnownAltitude() {
        return m_altitude != null;
    }

    public int getAltitude() {
        return m_altitude;
    }

    /**
     * True when the great-circle distance to the other position is at most the radius, in kilometres.
     * False when either position is missing or null.
     */
    public boolean isNear(Position other, double radiusKm) {
        if (other == null || isNullLocation() || other.isNullLocation()) {
            return false;
        }
        double lat1 = Math.toRadians(m_latitude);
        double lat2 = Math.toRadians(other.m_latitude);
        double sinHalfLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfLon = Math.sin(Math.toRadians(other.m_longitude - m_longitude) / 2);
        double a = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLon * sinHalfLon;
        double distanceKm = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
        return distanceKm <= radiusKm;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        Position that = (Position) obj;
        return Double.compare(m_latitude, that.m_latitude) == 0
                && Double.compare(m_longitude, that.m_longitude) == 0
                && Objects.equals(m_altitude, that.m_altitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_latitude, m_longitude, m_altitude);
    }
}
