/*
 * Polls two JSON endpoints on a background timer and reads the newest update time and the
 * incomplete-station count. It then hands both to the binder's gotAthenaStatus. Stopping works by
 * queueing a cancel task on the same timer, and waitForStopped blocks until that task has run.
 */
package ca.syberia.binder.web;

import ca.syberia.util.Log;
import ca.syberia.web.QueryString;
import ca.syberia.web.json.JsonObject;
import ca.syberia.web.json.JsonTokener;

import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The WebBinder calls this class to initialize a timer which periodically sends requests to
 * Athena to find the newest update to its data and the count of incomplete stations, and
 * passes the results to the binder.
 */
public class CacheUpdateChecker {
    static final String PATH_NEWEST_STATIONS = "/stations/newest.json";
    private static final String JSON_UPDATED_AT_KEY = "most_recent_date";
    static final String PATH_COUNT_INCOMPLETE = "/stations/count_incomplete.json";
    private static final String JSON_INCOMPLETE_COUNT_KEY = "incomplete_count";

    private final WebBinder m_binder;
    /**
     * Runs as a daemon thread, so it does not keep the JVM alive. Its single thread runs the
     * checks and the stop task one after another.
     */
    final Timer m_timer = new Timer("BinderCacheChecker", true);
    private final JsonHttpService m_httpService;

    CacheUpdateChecker(
            WebBinder binder,
            long repeatPeriod,
            JsonHttpService httpService) {

        m_binder = binder;
        m_httpService = httpService;

        // The first check runs after 1 ms. Later checks follow every repeatPeriod milliseconds,
        // each measured from when the previous run started.
        m_timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        checkCache();
                    }
                },

                1,  // check early on
                repeatPeriod);
    }

    void checkCache() {
        try {
            // Both requests must succeed before the binder hears anything. If either one fails,
            // that round reports nothing.
            JsonTokener tokener = m_httpService.doGet(PATH_NEWEST_STATIONS, new QueryString());
            JsonObject jsonObj = new JsonObject(tokener);

            long updatedTime = WebBinder.getJsonDateFormat().parseToMillis(jsonObj.getString(JSON_UPDATED_AT_KEY));

            tokener = m_httpService.doGet(PATH_COUNT_INCOMPLETE, new QueryString());
            jsonObj = new JsonObject(tokener);
            int incompleteCount = jsonObj.getInt(JSON_INCOMPLETE_COUNT_KEY);
            m_binder.gotAthenaStatus(updatedTime, incompleteCount);
        } catch (ParseException e) {
            Log.error(this, 1, "Could not parse reply from newest stations request", e);
        } catch (Exception e) {
            Log.error(this, 2, "Could not check newest station time", e);
        }
    }

    /**
     * Stop the timer.
     */
    void stop() {
        stopTimer(null);
    }

    /**
     * Stop the timer and sit here until it has been cancelled.
     *
     * @throws InterruptedException  If interrupted while waiting.
     */
    void waitForStopped()
            throws InterruptedException {

        AtomicBoolean stopped = new AtomicBoolean(false);
        stopTimer(stopped);
        // Waits in 100 ms slices and rechecks the flag each time. This way a notify that fires
        // before wait starts cannot leave this loop blocked for good.
        while (!stopped.get()) {
            synchronized (stopped) {
                stopped.wait(100);
            }
        }
    }

    private void stopTimer(final AtomicBoolean stopped) {
        // The cancel is queued with no delay on the timer's own thread, so a check that is already
        // running finishes first.
        m_timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        m_timer.cancel();
                        if (stopped != null) {
                            synchronized (stopped) {
                                stopped.set(true);
                                stopped.notifyAll();
                            }
                        }
                    }
                },
                0);
    }

}
