package de.valdario.viewneo.serviceapp.utilities;

import android.util.Log;

import de.valdario.viewneo.serviceapp.BuildConfig;

public class Logger {
    private static final String LOG_PREFIX = Logger.class.getSimpleName() + " ";

    private Logger() {
        throw new IllegalStateException("Non-instantiable class.");
    }

    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG_MODE) {
            // Stack frame 3 is the method that called this wrapper. If the wrapper is called
            // through another helper, that helper's line is reported instead.
            Log.d(LOG_PREFIX + tag, Thread.currentThread().getStackTrace()[3].getLineNumber() + ": " + message);
        }
    }

    public static void e(String tag, String message) {
        if (BuildConfig.DEBUG_MODE) {
            Log.e(LOG_PREFIX + tag, Thread.currentThread().getStackTrace()[3].getLineNumber() + ": " + message);
        }
    }

    public static void i(String tag, String message) {
        if (BuildConfig.DEBUG_MODE) {
            Log.i(LOG_PREFIX + tag, Thread.currentThread().getStackTrace()[3].getLineNumber() + ": " + message);
        }
    }

    public static void v(String tag, String message) {
        if (BuildConfig.DEBUG_MODE) {
            Log.v(LOG_PREFIX + tag, Thread.currentThread().getStackTrace()[3].getLineNumber() + ": " + message);
        }
    }

    public static void w(String tag, String message) {
        if (BuildConfig.DEBUG_MODE) {
            Log.w(LOG_PREFIX + tag, Thread.currentThread().getStackTrace()[3].getLineNumber() + ": " + message);
        }
    }
}
