/*
 * Logs and then opens the categories view on the activity, passing along the extras bundle it was
 * built with, on whichever thread or handler runs it.
 */
package com.bridetro.talkingsmeshariki;

import android.os.Bundle;

import com.bridetro.talkingsmeshariki.utils.Logger;

final class OpenMagazineRunnable implements Runnable {
	final TalkingSmesharikiActivity activity;
	private final Bundle extras;

	public OpenMagazineRunnable(TalkingSmesharikiActivity activity, final Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	@Override
	public void run() {
		Logger.verbose(
				TalkingSmesharikiActivity.LOG_TAG,
				"OpenMagazineRunnable::run");
		
		activity.showCategories(extras);
		
	}
}
