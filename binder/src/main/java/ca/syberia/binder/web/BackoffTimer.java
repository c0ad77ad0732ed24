package ca.syberia.binder.web;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class BackoffTimer {
    /**
     * Make the timer delay this much longer
     */
    public static final int DEFAULT_MULTIPLIER = 2;

    private final long m_initialWaitingPeriodMillis;
    private final long m_maxWaitPeriodMillis;
    private final long m_backoffsBeforeIncrease;
    private final int m_multiplier;
    private SimpleTimer m_timer;
    /**
     * Counts backoffs since the last reset. The waiting period only starts growing once this
     * exceeds m_backoffsBeforeIncrease.
     */
    private int m_backoffsRequested = 0;

    public BackoffTimer(
            long initialWaitingPeriodMillis,
            long maxBackoffPeriodMillis) {
        this(0, initialWaitingPeriodMillis, maxBackoffPeriodMillis);
    }

    public BackoffTimer(
            int backoffsBeforeIncrease,
            long initialWaitingPeriodMillis,
            long maxBackoffPeriodMillis) {
        this(
                backoffsBeforeIncrease,
                initialWaitingPeriodMillis,
                DEFAULT_MULTIPLIER,
                maxBackoffPeriodMillis);
    }

    public BackoffTimer(
            int backoffsBeforeIncrease,
            long initialWaitingPeriodMillis,
            int waitPeriodMultiplier,
            long maxBackoffPeriodMillis) {
        m_backoffsBeforeIncrease = backoffsBeforeIncrease;
        m_initialWaitingPeriodMillis = initialWaitingPeriodMillis;
        m_maxWaitPeriodMillis = maxBackoffPeriodMillis;
        m_multiplier = waitPeriodMultiplier;
    }

    public boolean shouldGo() {
        return !shouldWait();
    }


    public boolean shouldWait() {
        return !waitedLongEnough();
    }

    /**
     * Cause this timer to indicate that it should wait.
     */
    public void backoff() {
        m_backoffsRequested++;
        // With backoffsBeforeIncrease 2, the first two backoffs change nothing and the third
        // starts the timer.
        if (m_backoffsRequested > m_backoffsBeforeIncrease) {
            increaseWaitingPeriod();
        }
    }

    public void reset() {
        m_timer = null;
        m_backoffsRequested = 0;
    }

    /**
     * @return Has enough time elapsed since the timer.backoff() call
     * for another attempt to be made?
     */
    protected boolean waitedLongEnough() {
        // With no timer running, there is no wait. isTime() restarts the timer when it returns
        // true, so each success allows one attempt per interval.
        return !waiting() || m_timer.isTime();
    }

    /**
     * @return Is this timer currently waiting for a period to elapse?
     */
    private boolean waiting() {
        return m_timer != null;
    }

    /**
     * Start the timer, or restart it with a longer interval, capped at the maximum.
     */
    private void increaseWaitingPeriod() {
        if (m_timer == null) {
            m_timer = SimpleTimer.createStartsNow(m_initialWaitingPeriodMillis);
        } else {
            // Each later backoff restarts the timer with the interval times the multiplier, capped
            // at the maximum. For example, initial 1000, multiplier 2 and max 5000 give 1000,
            // 2000, 4000, 5000, 5000.
            long intervalToWait = Math.min(
                    m_maxWaitPeriodMillis,
                    m_timer.getInterval() * m_multiplier);
            m_timer = SimpleTimer.createStartsNow(intervalToWait);
        }
    }
}
