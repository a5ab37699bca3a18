/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the analytics entry point (getInstance, getTracker, setDebug). Hits go nowhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class aj {

	private static aj instance;

	/** Client id, written by al. */
	String f;

	public static aj a(Context context) {
		if (instance == null) {
			instance = new aj();
		}
		return instance;
	}

	public bf a(String trackingId) {
		return new bf();
	}

	public void a(boolean debug) {
	}
}
