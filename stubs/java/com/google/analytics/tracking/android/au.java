/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the hit store that ad puts hits into. It keeps nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

class au {

	void a(Map<String, String> hit, long hitTimeInMillis, String path, Object extras) {
	}
}
