// Stand-in for the maker's ca.syberia.util library, which no registry serves: formats and parses
// UTC times of one strict ISO 8601 form, handing on to java.time; dates and times that do not exist
// are refused.
package ca.syberia.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public class DateFormatter {

    private final DateTimeFormatter m_formatter;
    /**
     * The nanoseconds of one unit of the last fraction digit, e.g. 1000000 for milliseconds.
     */
    private final long m_fractionUnitNanos;

    DateFormatter(int fractionDigits) {
        m_formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss." + "S".repeat(fractionDigits) + "'Z'")
                .withZone(ZoneOffset.UTC).withResolverStyle(ResolverStyle.STRICT);
        m_fractionUnitNanos = (long) Math.pow(10, 9 - fractionDigits);
    }

    /**
     * Rounds the seconds to the last fraction digit the form shows.
     */
    public String format(double seconds) {
        long wholeSeconds = (long) Math.floor(seconds);
        long units = Math.round((seconds - wholeSeconds) * 1e9 / m_fractionUnitNanos);
        return m_formatter.format(Instant.ofEpochSecond(wholeSeconds, units * m_fractionUnitNanos));
    }

    public String formatNanos(long nanos) {
        return m_formatter.format(Instant.ofEpochSecond(Math.floorDiv(nanos, 1000000000L),
                Math.floorMod(nanos, 1000000000L)));
    }

    public double parseToSeconds(String text) throws ParseException {
        Instant instant = parse(text);
        return instant.getEpochSecond() + instant.getNano() / 1e9;
    }

    public long parseToMillis(String text) throws ParseException {
        return parse(text).toEpochMilli();
    }

    private Instant parse(String text) throws ParseException {
        try {
            return LocalDateTime.parse(text, m_formatter).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new ParseException("Not a time of the form " + m_formatter + ": " + text, e.getErrorIndex());
        }
    }
}
