/*
 * Reports whether any network known to ConnectivityManager is connected or connecting. A missing
 * service or a missing network list counts as no network.
 */
package com.bridetro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        final NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
        if (allNetworkInfo != null) {
            for (final NetworkInfo ni : allNetworkInfo) {
                // Returns on the first match, so one connecting network is enough even if every
                // other network is down.
                if (ni != null && ni.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }

        return false;
    }
}
