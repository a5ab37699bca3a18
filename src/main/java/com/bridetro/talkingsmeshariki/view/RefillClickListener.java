/*
 * Click listener that removes managed dialog 14 from the activity and then asks the refill manager
 * to launch the stored offer.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.view.View;

import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.RefillManager;

final class RefillClickListener implements View.OnClickListener {
    private final CoinOffer offer;
    private final RefillManager refillManager;
    private final Activity activity;
    
    public RefillClickListener(Activity activity, CoinOffer offer, RefillManager refillManager) {
        this.offer = offer;
        this.refillManager = refillManager;
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // removeDialog drops the activity's saved instance, so showing that id again builds it
        // anew.
        activity.removeDialog(14);
        refillManager.launchRefill(offer);
    }
}
