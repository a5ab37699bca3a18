/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * a stored hit that ao wraps.
 */
package com.google.analytics.tracking.android;

class an {

	String a() {
		return "";
	}

	long b() {
		return 0L;
	}

	long c() {
		return 0L;
	}
}
