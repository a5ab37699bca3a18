/*
 * Keeps a private preference file for cartoon download records. It wipes that file on request, but
 * only when the app build reports itself as debuggable.
 */
package com.bridetro.talkingsmeshariki.cartoons.downloads;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.AppInfo;

public class CartoonDownloadCache {
    private final String prefsName = "cartoon_downloads";
    private final SharedPreferences preferences;

    public CartoonDownloadCache(Context appContext) {
        preferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void clearIfRequested(AppInfo appInfo) {
        if (appInfo.isDebuggable()) {
            // commit writes synchronously, so the wipe has finished by the time this method
            // returns.
            preferences.edit().clear().commit();
        }
    }

}
