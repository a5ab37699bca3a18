/*
 * Runnable that puts the client id into the parameter map and may stop early on either of two
 * checks. Otherwise it adds any pending campaign value, converts the map through ao.a and passes
 * it on with the queue time.
 */
package com.google.analytics.tracking.android;

import android.text.TextUtils;

import java.util.Map;

class ad
  implements Runnable
{
  final ac c;
  final Map a;
  final long b;

  ad(ac tracker, Map params, long queueTime)
  {
    this.c = tracker;
    this.a = params;
    this.b = queueTime;
  }

  @Override
  public void run()
  {
    this.a.put("clientId", this.c.h);
    if (this.c.d)
      return;
    if (this.c.d(this.a))
      return;
    if (!TextUtils.isEmpty(this.c.g))
    {
      this.a.put("campaign", this.c.g);
      // Cleared after use, so the campaign is attached to one run only.
      this.c.g = null;
    }
    this.c.e(this.a);
    this.c.f(this.a);
    this.c.c(this.a);
    Map hitParams = ao.a(this.c.f, this.a);
    this.c.j.a(hitParams, this.b, ac.access$3700(this.c, this.a), this.c.e);
  }
}
