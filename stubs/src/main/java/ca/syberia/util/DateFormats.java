// Stand-in for the maker's ca.syberia.util library, which no registry serves: the date forms used.
package ca.syberia.util;

public final class DateFormats {

    private static final DateFormatter ISO8601_STRICT_WITH_MILLIS = new DateFormatter(3);
    private static final DateFormatter ISO8601_WITH_NANOS = new DateFormatter(9);

    private DateFormats() {
    }

    /**
     * UTC, e.g. 2024-01-01T00:00:00.000Z
     */
    public static DateFormatter getISO8601StrictWithMillis() {
        return ISO8601_STRICT_WITH_MILLIS;
    }

    public static DateFormatter getISO8601WithNanos() {
        return ISO8601_WITH_NANOS;
    }
}
