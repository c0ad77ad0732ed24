// Stand-in for the maker's ca.syberia.util library, which no registry serves: logs through Log at
// most once an interval.
package ca.syberia.util.logging;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.util.logging.Level;

public class LogMessageThrottle {

    private final long m_minMillisBetween;
    private long m_lastReportMark = 0L;

    public LogMessageThrottle(long minMillisBetween) {
        m_minMillisBetween = minMillisBetween;
    }

    public void report(Object source, int id, Level level, String message) {
        report(source, id, level, message, null);
    }

    public synchronized void report(Object source, int id, Level level, String message, Throwable t) {
        long now = MonotonicTime.mark();
        if (MonotonicTime.elapsedMillis(m_lastReportMark, now) >= m_minMillisBetween) {
            m_lastReportMark = now;
            Log.log(level, source, id, message, t);
        }
    }
}
