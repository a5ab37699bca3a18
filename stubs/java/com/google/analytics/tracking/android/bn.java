/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the transaction item builder.
 */
package com.google.analytics.tracking.android;

public class bn {

	private final String sku;
	private final String name;
	private final long priceInMicros;
	private final long quantity;
	private String category;

	public bn(String sku, String name, long priceInMicros, long quantity) {
		this.sku = sku;
		this.name = name;
		this.priceInMicros = priceInMicros;
		this.quantity = quantity;
	}

	public bn a(String category) {
		this.category = category;
		return this;
	}

	public bm a() {
		return new bm(sku + "|" + name + "|" + priceInMicros + "|" + quantity + "|" + category);
	}
}
