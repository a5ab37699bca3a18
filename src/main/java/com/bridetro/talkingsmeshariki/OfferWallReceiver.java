/*
 * Broadcast receiver for the offer-wall-updated action that makes the activity run its
 * refreshRunnable on the UI thread. The activity must call register before the receiver can fire,
 * and calls to unregister must pair with an earlier register, since Android throws when
 * unregistering a receiver that is not registered.
 */
package com.bridetro.talkingsmeshariki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.utils.Logger;

class OfferWallReceiver extends BroadcastReceiver {
	final OfferWallActivity activity;
	private IntentFilter intentFilter;

	OfferWallReceiver(OfferWallActivity activity) {
		this.intentFilter = new IntentFilter(
				"com.bridetro.talkingsmeshariki.offerwall.ACTION_OFFER_WALL_UPDATED");
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verboseFormatted(OfferWallActivity.TAG, "onReceive: %s", intent);

		activity.runOnUiThread(activity.refreshRunnable);
	}

	public void register() {
		activity.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		activity.unregisterReceiver(this);
	}
}
