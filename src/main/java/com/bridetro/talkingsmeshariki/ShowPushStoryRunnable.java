/*
 * Waits for the main activity's scene to start, then shows dialog 17 with the given extras.
 */
package com.bridetro.talkingsmeshariki;

import android.os.Bundle;

import com.bridetro.talkingsmeshariki.utils.Logger;

final class ShowPushStoryRunnable implements Runnable {
	final TalkingSmesharikiActivity activity;
	private final Bundle extras;
	/**
	 * Fixed at 1000 ms, so a waiting request is rechecked once per second for as long as the scene
	 * exists and is not destroyed.
	 */
	private int delayMillis;

	public ShowPushStoryRunnable(TalkingSmesharikiActivity activity, final Bundle extras) {
		this.activity = activity;
		this.delayMillis = 1000;
		this.extras = extras;
	}

	@Override
	public void run() {
		Logger.verbose(
				TalkingSmesharikiActivity.LOG_TAG,
				"ShowPushStoryRunnable::run");
		if (activity.sceneStarted) {
			// show the magazine dialog over the main activity
			activity.showDialog(17, extras);
		} else {
			// If the scene is null or destroyed, the request is dropped and no further retry is
			// scheduled.
			if (null != activity.scene && !activity.scene.isDestroyed()) {
				// check again shortly until the scene has started
				activity.uiHandler.postDelayed(
						new ShowPushStoryRunnable(activity, extras),
						delayMillis
						);
			}
		}
	}
	
}
