/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the parameter map that ao converts through.
 */
package com.google.analytics.tracking.android;

class ar {

	at a(String key) {
		return null;
	}
}
