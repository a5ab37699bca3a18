/*
 * Logging helpers that write to Android's log under the GAV2 tag and prefix each message with the
 * current thread. Methods a, c, d, f and h log at debug, error, info, verbose and warning level
 * unconditionally and return Log's result. Methods b, e, g and i log at debug, info, verbose and
 * warning level only when the verbose flag is set, and return 0 otherwise.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class aq
{
  private static boolean a;

  public static void a(boolean verbose)
  {
    a = verbose;
  }

  public static boolean a()
  {
    return a;
  }

  public static int a(String msg)
  {
    return Log.d("GAV2", j(msg));
  }

  public static int b(String msg)
  {
    int ret = 0;
    if (a)
      ret = a(msg);
    return ret;
  }

  public static int c(String msg)
  {
    return Log.e("GAV2", j(msg));
  }

  public static int d(String msg)
  {
    return Log.i("GAV2", j(msg));
  }

  public static int e(String msg)
  {
    int ret = 0;
    if (a)
      ret = d(msg);
    return ret;
  }

  public static int f(String msg)
  {
    return Log.v("GAV2", j(msg));
  }

  public static int g(String msg)
  {
    int ret = 0;
    if (a)
      ret = f(msg);
    return ret;
  }

  public static int h(String msg)
  {
    return Log.w("GAV2", j(msg));
  }

  public static int i(String msg)
  {
    int ret = 0;
    if (a)
      ret = h(msg);
    return ret;
  }

  private static String j(String msg)
  {
    return Thread.currentThread().toString() + ": " + msg;
  }
}
