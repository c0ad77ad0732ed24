// Stand-in for the maker's ca.syberia.util library, which no registry serves: logging handed on to
// java.util.logging under the logger "ca.syberia".
package ca.syberia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    public static final Level DEBUG = Level.FINE;
    private static final Level VERBOSE = Level.FINER;
    public static final Level WARNING = Level.WARNING;

    private static final Logger LOGGER = Logger.getLogger("ca.syberia");

    private Log() {
    }

    public static boolean isDebug() {
        return LOGGER.isLoggable(DEBUG);
    }

    public static boolean isVerbose() {
        return LOGGER.isLoggable(VERBOSE);
    }

    public static void debug(Object source, int id, String message) {
        log(DEBUG, source, id, message, null);
    }

    public static void verbose(Object source, int id, String message) {
        log(VERBOSE, source, id, message, null);
    }

    public static void info(Object source, int id, String message) {
        log(Level.INFO, source, id, message, null);
    }

    public static void warning(Object source, int id, String message, Throwable t) {
        log(WARNING, source, id, message, t);
    }

    public static void error(Object source, int id, String message, Throwable t) {
        log(Level.SEVERE, source, id, message, t);
    }

    /**
     * The source is an object or a class; its class name and the id say where the message comes from.
     */
    public static void log(Level level, Object source, int id, String message, Throwable t) {
        if (LOGGER.isLoggable(level)) {
            Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
            LOGGER.logp(level, sourceClass.getName(), null, "[" + id + "] " + message, t);
        }
    }
}
