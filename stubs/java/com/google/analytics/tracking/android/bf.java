/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the tracker (app name, version, campaign, views, events, transactions). Hits go nowhere; what the tracker is
 * handed is kept in `handed`, one line a call, for tests to read.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class bf {

	public static final List<String> handed = Collections.synchronizedList(new ArrayList<String>());

	public void d(String appName) {
		handed.add("appName " + appName);
	}

	public void a(String appVersion) {
		handed.add("appVersion " + appVersion);
	}

	public void c(String campaign) {
		handed.add("campaign " + campaign);
	}

	public void b(String screenName) {
		handed.add("view " + screenName);
	}

	public void a(String category, String action, String label, long value) {
		handed.add("event " + category + "|" + action + "|" + label + "|" + value);
	}

	public void a(bj transaction) {
		handed.add("transaction " + transaction);
	}
}
