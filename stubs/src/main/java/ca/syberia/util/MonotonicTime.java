// Stand-in for the maker's ca.syberia.util library, which no registry serves: millisecond marks on
// a monotonic clock (System.nanoTime) on which mark 0 lies far in the past.
package ca.syberia.util;

public final class MonotonicTime {

    /**
     * The first mark is a billion seconds after 0, so 0 and small negative offsets stay long past.
     */
    private static final long ORIGIN_MILLIS = 1000000000000L;
    private static final long START_NANOS = System.nanoTime();

    private MonotonicTime() {
    }

    public static long mark() {
        return ORIGIN_MILLIS + (System.nanoTime() - START_NANOS) / 1000000L;
    }

    public static long elapsedMillis(long fromMark) {
        return elapsedMillis(fromMark, mark());
    }

    public static long elapsedMillis(long fromMark, long toMark) {
        return toMark - fromMark;
    }

    public static long addMillis(long millis) {
        return mark() + millis;
    }
}
