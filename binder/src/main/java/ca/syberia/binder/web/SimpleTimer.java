/*
 * Reports, through isTime, whether more than its interval has passed since its start mark. Each
 * true answer moves the mark to now, so the next period counts from that check.
 */
package ca.syberia.binder.web;

import ca.syberia.util.MonotonicTime;

import net.jcip.annotations.NotThreadSafe;

/**
 * A timer that reports when its interval has elapsed, and restarts itself
 * each time it does.
 */
@NotThreadSafe
public class SimpleTimer {
    private long m_startTimeMarks = 0;
    private final long m_intervalMillis;

    /**
     * Calls isTime once at creation; if that reports true it sets the start mark, so the interval
     * is counted from this call.
     */
    public static SimpleTimer createStartsNow(long intervalMillis) {
        final SimpleTimer answer = new SimpleTimer(intervalMillis);
        answer.isTime();
        return answer;
    }

    public static SimpleTimer createStartsOnFirstCheck(long intervalMillis) {
        return new SimpleTimer(intervalMillis);
    }

    private SimpleTimer(long intervalMillis) {
        m_intervalMillis = intervalMillis;
    }

    public boolean isTime() {
        // The comparison is strictly greater. With a 5000 ms interval, a check at exactly 5000 ms
        // elapsed still returns false.
        final boolean answer = MonotonicTime.elapsedMillis(m_startTimeMarks) > m_intervalMillis;
        if (answer) {
            reset();
        }
        return answer;
    }

    public long getInterval() {
        return m_intervalMillis;
    }

    private void reset() {
        m_startTimeMarks = MonotonicTime.mark();
    }
}
