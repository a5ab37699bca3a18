/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * a transaction (holds its items).
 */
package com.google.analytics.tracking.android;

public class bj {

	public void a(bm item) {
	}
}
