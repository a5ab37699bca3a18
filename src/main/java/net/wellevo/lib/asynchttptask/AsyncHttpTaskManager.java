/*
 * Lazy singleton: the first getInstance call creates it holding the application context, so no
 * Activity is kept alive. Later calls ignore their context argument.
 */
package net.wellevo.lib.asynchttptask;

import android.content.Context;

/** Process-wide manager of the library's background HTTP tasks */
public class AsyncHttpTaskManager {
    private static AsyncHttpTaskManager instance;

    private final Context context;

    private AsyncHttpTaskManager(Context context) {
        this.context = context;
    }

    public static synchronized AsyncHttpTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncHttpTaskManager(context.getApplicationContext());
        }
        return instance;
    }
}
