package com.bridetro.talkingsmeshariki;

/**
 * Rebuilds the offer list through the activity. It keeps no state of its own.
 */
class OfferWallUpdateRunnable implements Runnable {
	final OfferWallActivity activity;

	OfferWallUpdateRunnable(OfferWallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.buildOfferList();
	}
}
