/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the tracker internals that the SDK's own hit Runnable ad reads. Hits go nowhere.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

class ac {

	/** Client id. */
	String h;
	/** Opted out. */
	boolean d;
	/** One-shot campaign. */
	String g;
	/** Parameter map. */
	ar f;
	/** Hit store. */
	au j = new au();
	/** Custom dimensions and metrics passed with each hit. */
	Object e;

	/** Whether the hit is sampled out. */
	boolean d(Map<String, String> params) {
		return false;
	}

	void e(Map<String, String> params) {
	}

	void f(Map<String, String> params) {
	}

	void c(Map<String, String> params) {
	}

	/** The hit's address path. */
	static String access$3700(ac tracker, Map<String, String> params) {
		return "";
	}
}
