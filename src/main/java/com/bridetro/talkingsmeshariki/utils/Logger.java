package com.bridetro.talkingsmeshariki.utils;

import android.util.Log;

/**
 * Static logging over android.util.Log. The plain methods log the message as it is; the
 * ...Formatted ones (and info) run String.format on it first.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verboseFormatted(String tag, String format, Object... args) {
        Log.v(tag, String.format(format, args));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugFormatted(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void infoFormatted(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warnFormatted(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void warnFormattedAlt(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void warnThrowable(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorThrowable(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void errorException(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void errorException(String msg, Throwable throwable) {
        Log.e("Logger", msg, throwable);
    }
}
