/*
 * Updates the activity's coin count view first, then repopulates its product list.
 */
package com.bridetro.talkingsmeshariki;

class CoinRefillRunnable implements Runnable {
	final CoinRefillActivity activity;
	
	CoinRefillRunnable(CoinRefillActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.updateCoinCountView();
		activity.populateProducts();
	}
}
