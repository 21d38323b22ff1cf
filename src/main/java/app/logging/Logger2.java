/*
 * Routes app logging to android.util.Log under tags built from a fixed prefix and the class's
 * simple name. The alias methods (d, a, log, logDebug, warning, logError, e, exception,
 * logException) only forward to debug, warn or error. As a result, the enabled check is made only
 * in verbose, debug, info and warn, and error and its overloads skip it. The tag helpers getTag
 * and tagOf likewise return what tagFor returns.
 */
package app.logging;

import android.util.Log;

/**
 * The app's logger: tagged messages to the platform log. Writing can be switched off as a whole
 * (the "is_logging_enabled" preference); errors are always written.
 */
public final class Logger2 {

    private static final String TAG_PREFIX = "App.";

    /**
     * Volatile, so a value written by one thread is seen by every thread that logs.
     */
    private static volatile boolean enabled = true;

    private Logger2() {
    }

    public static String tagFor(Class<?> cls) {
        // For example, tagFor(CallRecordingManager.class) gives "App.CallRecordingManager".
        return TAG_PREFIX + cls.getSimpleName();
    }

    public static String getTag(Class<?> cls) {
        return tagFor(cls);
    }

    public static String tagOf(Class<?> cls) {
        return tagFor(cls);
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            // String.valueOf writes a null message as the text "null" rather than passing null on
            // to Log.
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void a(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        // Not gated by enabled, so errors reach the log whatever the switch says.
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, String.valueOf(message), tr);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void exception(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }

    public static void logException(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }
}
