/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the transaction item builder.
 */
package com.google.analytics.tracking.android;

public class bn {

	public bn(String sku, String name, long priceInMicros, long quantity) {
	}

	public bn a(String category) {
		return this;
	}

	public bm a() {
		return new bm();
	}
}
