/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * one parameter conversion that ao applies.
 */
package com.google.analytics.tracking.android;

class at {

	/** Wire key for a raw key. */
	String a(String rawKey) {
		return rawKey;
	}

	/** Default value, left out of hits. */
	String a() {
		return null;
	}

	/** Value formatter, or null. */
	av b() {
		return null;
	}
}
