package com.bridetro.talkingsmeshariki;

/**
 * Reloads the updated offers and rebuilds the offer list through the activity. It keeps no state
 * of its own.
 */
class OfferWallUpdateRunnable implements Runnable {
	final OfferWallActivity activity;

	OfferWallUpdateRunnable(OfferWallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.storage.load();
		activity.offerLoader.reload();
		activity.buildOfferList();
	}
}
