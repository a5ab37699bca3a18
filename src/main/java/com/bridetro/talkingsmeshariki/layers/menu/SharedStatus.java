/*
 * Keeps per-animation installed flags as booleans in a private preferences file. hasFlag defaults
 * to false, setFlag writes true synchronously and returns commit's result, and resetIfRequested
 * wipes every flag in debuggable builds.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.AppInfo;

public class SharedStatus {
    private final SharedPreferences prefs;

    public SharedStatus(final Context context) {
        prefs = context.getSharedPreferences("aux_animations_installed", Context.MODE_PRIVATE);
    }

    public boolean hasFlag(final String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean setFlag(final String key) {
        return prefs.edit().putBoolean(key, true).commit();
    }

    public void resetIfRequested(final AppInfo appInfo) {
        if(appInfo.isDebuggable()) {
            prefs.edit().clear().commit();
        }
    }
}
