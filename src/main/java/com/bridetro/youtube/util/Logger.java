/*
 * Wraps android.util.Log behind one static switch, enabled, which every method checks before
 * logging. The Format variants build the message with String.format first, so the pattern and its
 * arguments must match or format throws.
 */
package com.bridetro.youtube.util;

import android.util.Log;

public class Logger {
  /**
   * Nothing in this class changes it, so logging stays on for the life of the process.
   */
  private static boolean enabled = true;

  public static void logError(String tag, String msg) {
    if (enabled) {
      Log.e(tag, msg);
    }
  }

  public static void logVerbose(String tag, String msg) {
    if (enabled){
      Log.v(tag, msg);
    }
  }

  public static void logWarning(String tag, String msg) {
    if (enabled) {
      Log.w(tag, msg);
    }
  }

  public static void logVerboseFormat(String tag, String msg, Object... parameters) {
    if (enabled) {
      Log.v(tag, String.format(msg, parameters));
    }
  }

  public static void logWarningFormat(String tag, String msg, Object... parameters) {
    if (enabled) {
      Log.w(tag, String.format(msg, parameters));
    }
  }

  public static void logWarningWithThrowable(String tag, String msg, Throwable throwable) {
    if (enabled) {
      Log.w(tag, msg, throwable);
    }
  }

  public static void logErrorWithThrowable(String tag, String msg, Throwable throwable) {
    if (enabled) {
      Log.e(tag, msg, throwable);
    }
  }
}
