/*
 * Process-wide startup: onCreate starts a BugSense crash-reporting session with the debug or
 * release API key, depending on whether the app is debuggable. It registers a DebugReceiver only
 * in debuggable builds, then starts analytics and records an app open. onTerminate closes the
 * session and unregisters that receiver.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Application;

import com.bridetro.talkingsmeshariki.debug.DebugReceiver;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;
import com.bugsense.trace.BugSenseHandler;

public class TalkingSmesharikiApplication extends Application {

	private static final String TAG = TalkingSmesharikiApplication.class
			.getSimpleName();

	/**
	 * Stays null in non-debuggable builds, which onTerminate checks before unregistering.
	 */
	private DebugReceiver debugReceiver = null;

	@Override
	public void onCreate() {
		Logger.verbose(TAG, "onCreate");

		AppInfo appInfo = new AppInfo(this);
		if (appInfo.isDebuggable()) {
			BugSenseHandler.initAndStartSession(this,
					getString(R.string.api_key_debug));
		} else {
			BugSenseHandler.initAndStartSession(this,
					getString(R.string.api_key_release));
		}

		if (appInfo.isDebuggable()) {
			debugReceiver = new DebugReceiver();
			debugReceiver.register(this);
		}

		AnalyticsTracker.getInstance(this).start();
		AnalyticsTracker.getInstance(this).trackOpenApp();

		super.onCreate();
	}

	@Override
	public void onTerminate() {
		Logger.verbose(TAG, "onTerminate");

		BugSenseHandler.closeSession(this);
		if (debugReceiver != null) {
			debugReceiver.unregister(this);
		}

		super.onTerminate();
	}

}
