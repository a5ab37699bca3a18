/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * a value formatter that ao applies.
 */
package com.google.analytics.tracking.android;

interface av {

	String a(String rawValue);
}
