/*
 * Static helpers that convert a parameter map through a lookup table, build a hit's parameter
 * string with an optional qt and a final z value, and URL-encode text as UTF-8.
 */
package com.google.analytics.tracking.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ao
{
  /**
   * An entry is dropped when the table has no rule for the key, the rule yields a null key, or the
   * converted value is null or equals the rule's a() value.
   */
  static Map<String, String> a(ar parameterMap, Map<String, String> source)
  {
    HashMap destMap = new HashMap();
    Iterator i = source.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry rawParam = (Map.Entry)i.next();
      at conversion = parameterMap.a((String)rawParam.getKey());
      if (conversion == null)
        continue;
      String wrappedRawKey = conversion.a((String)rawParam.getKey());
      if (wrappedRawKey == null)
        continue;
      String rawValue = (String)rawParam.getValue();
      if (conversion.b() != null)
        rawValue = conversion.b().a(rawValue);
      if ((rawValue == null) || (rawValue.equals(conversion.a())))
        continue;
      destMap.put(wrappedRawKey, rawValue);
    }
    return destMap;
  }

  static String a(an hit, long currentTimeInMillis)
  {
    StringBuilder wrappedParams = new StringBuilder();
    wrappedParams.append(hit.a());
    if (hit.c() > 0L)
    {
      // For example, 5000 - 3000 gives qt=2000; qt is left out when hit.c() is 0 or the difference
      // is negative.
      long queueTime = currentTimeInMillis - hit.c();
      if (queueTime >= 0L)
        wrappedParams.append("&").append("qt").append("=").append(queueTime);
    }
    wrappedParams.append("&").append("z").append("=").append(hit.b());
    return wrappedParams.toString();
  }

  static String a(String s)
  {
    try
    {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    // Reached only if UTF-8 encoding is unsupported, which every Java platform must support.
    throw new AssertionError("URL encoding failed for: " + s);
  }
}
