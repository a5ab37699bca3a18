package com.bridetro.shadows;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric's networks have no type name; a device names each by its type ("WIFI", "MOBILE").
 * Registered in robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class ShadowNetworkTypeName extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        return ConnectivityManager.getNetworkTypeName(getType());
    }
}
