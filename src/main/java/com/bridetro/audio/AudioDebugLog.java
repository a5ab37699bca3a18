/*
 * Wraps android.util.Log verbose and warning calls behind the static enabled switch. That switch
 * starts false and nothing here changes it, so with the code as shown every call returns without
 * logging.
 */
package com.bridetro.audio;

import android.util.Log;

class AudioDebugLog {
    private static boolean enabled = false;

    public static void verbose(final String tag, final String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void warning(final String tag, final String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    /**
     * String.format runs only inside the enabled check, so when logging is off the message is
     * never formatted and a bad format string does no harm.
     */
    public static void verboseFormat(final String tag,
                                     final String message,
                                     final Object... params) {
        if (enabled) {
            Log.v(tag, String.format(message, params));
        }
    }

    public static void warningWithThrowable(final String tag,
                                            final String message,
                                            final Throwable throwable) {
        if (enabled) {
            Log.w(tag, message, throwable);
        }
    }

    public static void warningFormat(final String tag, 
                                     final String message,
                                     final Object... objects) {
        if (enabled) {
            Log.w(tag, String.format(message, objects));
        }
    }
}
