/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the tracker (app name, version, campaign, views, events, transactions). Hits go nowhere.
 */
package com.google.analytics.tracking.android;

public class bf {

	public void d(String appName) {
	}

	public void a(String appVersion) {
	}

	public void c(String campaign) {
	}

	public void b(String screenName) {
	}

	public void a(String category, String action, String label, long value) {
	}

	public void a(bj transaction) {
	}
}
