/*
 * Handler.Callback for AdBanner that records a banner click with the analytics tracker for every
 * message and returns true to mark it handled.
 */
package com.bridetro.talkingsmeshariki.ads;

import android.os.Handler;
import android.os.Message;

import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;

public class StatsCallback implements Handler.Callback {
	private final AnalyticsTracker statistics;

	public StatsCallback(AnalyticsTracker statistics) {
		this.statistics = statistics;
	}

	@Override
	public boolean handleMessage(Message msg) {
		statistics.trackBannerClick();
		return true;
	}
}
