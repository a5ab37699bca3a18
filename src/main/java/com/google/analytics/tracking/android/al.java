/*
 * Callback that stores the received client id on its target.
 */
package com.google.analytics.tracking.android;

class al
  implements k
{
  final aj a;

  al(aj target)
  {
    this.a = target;
  }

  @Override
  public void a(String clientId)
  {
    this.a.f = clientId;
  }
}
