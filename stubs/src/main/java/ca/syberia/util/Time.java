// Stand-in for the maker's ca.syberia.util library, which no registry serves: time unit conversions.
package ca.syberia.util;

import java.util.concurrent.TimeUnit;

public final class Time {

    private Time() {
    }

    public static long secondsToNanos(long seconds) {
        return TimeUnit.SECONDS.toNanos(seconds);
    }

    public static double secondsToNanos(double seconds) {
        return seconds * 1e9;
    }

    public static long secondsToMillis(long seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    public static double secondsToMillis(double seconds) {
        return seconds * 1e3;
    }

    public static long minutesToMillis(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    public static double millisToSeconds(long millis) {
        return millis / 1e3;
    }

    public static double nanosToSeconds(long nanos) {
        return nanos / 1e9;
    }
}
