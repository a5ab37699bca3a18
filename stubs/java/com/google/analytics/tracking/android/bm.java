/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * a transaction item.
 */
package com.google.analytics.tracking.android;

public class bm {

	private final String fields;

	bm(String fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return fields;
	}
}
