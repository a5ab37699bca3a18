/*
 * Runs a callback each time the coins-updated action is broadcast. coinsUpdateIntent builds the
 * matching intent for senders. Both the callback and the context are held weakly. The owner must
 * therefore keep its own strong reference to the callback, or it can be collected and later
 * updates are silently dropped.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class CoinsUpdateReceiver extends BroadcastReceiver {

    private IntentFilter filter = new IntentFilter(COINS_UPDATE_INTENT);
    private final WeakReference<Runnable> callback;
    private final WeakReference<Context> contextRef;

    public CoinsUpdateReceiver(Runnable callback, Context context) {
        this.callback = new WeakReference<Runnable>(callback);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Once the callback has been collected, broadcasts are received and ignored.
        if (callback.get() != null) {
            callback.get().run();
        }
    }

    /**
     * Registers on the stored context. Call unregister on this same instance before that context
     * is destroyed.
     */
    public void register() {
        contextRef.get().registerReceiver(this, filter);
    }

    /**
     * If the context has already been collected, the unregister call is skipped.
     */
    public void unregister() {
        if (contextRef.get() != null) {
            contextRef.get().unregisterReceiver(this);
        }
    }

    public static Intent coinsUpdateIntent() {
        return new Intent(COINS_UPDATE_INTENT);
    }

    private static final String COINS_UPDATE_INTENT = "com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED";
}
