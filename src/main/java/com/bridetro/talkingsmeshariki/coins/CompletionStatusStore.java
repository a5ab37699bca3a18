/*
 * Records a reward state per offer id in a private preference file. An absent key means never
 * started, false means pending, and true means completed. Both mark methods write synchronously
 * and return whether the commit succeeded.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.AppInfo;

public class CompletionStatusStore {
    private SharedPreferences prefs;

    public CompletionStatusStore(Context appContext) {
        prefs = appContext.getSharedPreferences("davana_status", Context.MODE_PRIVATE);
    }

    /**
     * Pending requires the key to exist with false, so an unknown id is neither pending nor
     * completed.
     */
    public boolean isPending(String methodId) {
        return prefs.contains(methodId) && prefs.getBoolean(methodId, false) == false;
    }

    public boolean isCompleted(String methodId) {
        // Also false for an unknown id, because the default is false.
        return prefs.getBoolean(methodId, false);
    }

    public boolean markPending(String methodId) {
        return prefs.edit().putBoolean(methodId, false).commit();
    }

    public boolean markCompleted(String methodId) {
        return prefs.edit().putBoolean(methodId, true).commit();
    }

    public void clearIfRequested(AppInfo appInfo) {
        if (appInfo.isDebuggable()) {
            prefs.edit().clear().commit();
        }
    }
}
