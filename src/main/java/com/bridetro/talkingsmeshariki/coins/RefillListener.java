/*
 * Callback told which coin offer has just been credited. RefillManager invokes it on the UI thread
 * through RefillPointsTask.
 */
package com.bridetro.talkingsmeshariki.coins;

public interface RefillListener {
    void onRefill(CoinOffer method);
}
