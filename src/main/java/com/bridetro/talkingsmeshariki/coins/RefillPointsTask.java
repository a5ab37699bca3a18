/*
 * Runnable posted to the UI thread after coins are credited. It passes the offer to the manager's
 * listener, if one is set, then shows a DebugToast built with the credited points.
 */
package com.bridetro.talkingsmeshariki.coins;

import com.bridetro.talkingsmeshariki.view.DebugToast;

class RefillPointsTask implements Runnable {
    final RefillManager manager;
    final CoinOffer method;
    final int points;

    RefillPointsTask(RefillManager manager, CoinOffer method, int points) {
        this.manager = manager;
        this.method = method;
        this.points = points;
    }

    @Override
    public void run() {
        if (manager.listener != null) {
            manager.listener.onRefill(method);
        }
        new DebugToast(manager.activity.getApplicationContext(), points).show();
    }
}
