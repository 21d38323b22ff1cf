/*
 * Routes log messages to registered adapters instead of writing them directly. The short-named
 * methods and their long-named aliases all end in onJavaLog, which passes priority, tag and text
 * to each adapter in registration order. The native attachJavaLog switch is turned on when the
 * first adapter is added and off when the last is removed. The static block loads the native
 * library before any native method can run.
 */
package com.belrito.core;

import android.util.Log;

import java.util.ArrayList;

public class Logger {

    private static final String TAG = "Logger";

    public static final int VERBOSE = 2;    // Priority constant for the println method; use Log.v.

    public static final int DEBUG = 3;      // Priority constant for the println method; use Log.d.

    public static final int INFO = 4;       // Priority constant for the println method; use Log.i.

    public static final int WARN = 5;       // Priority constant for the println method; use Log.w.

    public static final int ERROR = 6;      // Priority constant for the println method; use Log.e.

    public static final int ASSERT = 7;     // Priority constant for the println method.

    /**
     * Shared by all threads and guarded by its own monitor. Adapters are called while that lock is
     * held, so an adapter that blocks stalls every other logging call.
     */
    private static final ArrayList<LogAdapter> ADAPTERS = new ArrayList<LogAdapter>();
    
    public static void addAdapter(LogAdapter logAdapter) {
        synchronized (ADAPTERS) {
            // Duplicates are ignored, so adding the same adapter twice neither doubles its output
            // nor calls attachJavaLog again.
            if (!ADAPTERS.contains(logAdapter)) {
                ADAPTERS.add(logAdapter);
                if (ADAPTERS.size() == 1) {
                    attachJavaLog(true);
                }
            }
        }
    }

    public static void d(final String tag, final String text) {
        onJavaLog(DEBUG, tag, text);
    }

    public static void e(final String tag, final String text) {
        onJavaLog(ERROR, tag, text);
    }

    public static void i(final String tag, final String text) {
        onJavaLog(INFO, tag, text);
    }

    public interface LogAdapter {

        public void onLog(final int priority, final String tag, final String text);

    }
    
    private static void onJavaLog(final int priority, final String tag, final String text) {
        synchronized (ADAPTERS) {
            // With no adapters registered, a message is simply dropped.
            if (!ADAPTERS.isEmpty()) {
                for (final LogAdapter logAdapter : ADAPTERS) {
                    logAdapter.onLog(priority, tag, text);
                }
            }
        }
    }

    public static void removeAdapter(LogAdapter logAdapter) {
        synchronized (ADAPTERS) {
            if (ADAPTERS.remove(logAdapter)) {
                if (ADAPTERS.isEmpty()) {
                    attachJavaLog(false);
                }
            }
        }
    }

    public static void v(final String tag, final String text) {
        onJavaLog(VERBOSE, tag, text);
    }

    public static void w(final String tag, final String text) {
        onJavaLog(WARN, tag, text);
    }

    private static native void attachJavaLog(boolean attach);

    public static native void initLogging();

    public static native void terminateLogging();
    
    public static void e(final String tag, final String text, final Throwable tr) {
        // The throwable is flattened with toString, so its stack trace is not passed on: "fail"
        // with an IOException becomes "fail -> java.io.IOException" plus any message.
        onJavaLog(ERROR, tag, text+" -> "+tr.toString());
    }

    public static void debug(final String tag, final String text) {
        d(tag, text);
    }

    public static void info(final String tag, final String text) {
        i(tag, text);
    }

    public static void warn(final String tag, final String text) {
        w(tag, text);
    }

    public static void error(final String tag, final String text) {
        e(tag, text);
    }

    public static void error(final String tag, final String text, final Throwable tr) {
        e(tag, text, tr);
    }

    public static String tagFor(final Class<?> cls) {
        return cls.getSimpleName();
    }
    
    static {
        try {
            System.loadLibrary("UCLoggerCore");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load library", e);
        }
    }
}
