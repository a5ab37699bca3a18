package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.view.View;

import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.RefillManager;

final class RefillClickListener implements View.OnClickListener {
    private final CoinOffer type;
    private final RefillManager coinStore;
    private final Activity activity;
    
    public RefillClickListener(Activity activity, CoinOffer type, RefillManager coinStore) {
        this.type = type;
        this.coinStore = coinStore;
        this.activity = activity;
    }
    
    /**
     * Removes dialog 14 before the refill starts. The next showDialog(14) then builds a new dialog
     * for its offer.
     */
    @Override
    public void onClick(View v) {
        activity.removeDialog(14);
        coinStore.launchRefill(type);
    }
}
