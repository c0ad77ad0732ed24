// Stand-in for the maker's ca.syberia.range library, which no registry serves: a span of time in
// nanoseconds from its start (inclusive) to its end (exclusive).
package ca.syberia.range;

public class InclusiveExclusiveTimeRange implements TimeRange {

    private final long m_startNanos;
    private final long m_endNanos;

    public InclusiveExclusiveTimeRange(long startNanos, long endNanos) {
        m_startNanos = startNanos;
        m_endNanos = endNanos;
    }

    @Override
    public long getStartNanos() {
        return m_startNanos;
    }

    @Override
    public long getEndNanos() {
        return m_endNanos;
    }
}
