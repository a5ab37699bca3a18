/*
 * Restarts loader 0 of the owning list fragment whenever a registered cursor reports a change, so
 * the downloaded grid re-queries. Callbacks run on the handler passed in.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.database.ContentObserver;
import android.os.Handler;

final class CartoonsContentObserver extends ContentObserver {
	final CartoonsListFragment owner;
	
	public CartoonsContentObserver(CartoonsListFragment owner, Handler handler) {
		super(handler);
		this.owner = owner;
	}
	
	@Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        /* When we're notified that data has changed, restart query */
        owner.getLoaderManager().restartLoader(0, null, owner);
    }
}
