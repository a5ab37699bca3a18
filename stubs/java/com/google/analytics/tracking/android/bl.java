/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the transaction builder.
 */
package com.google.analytics.tracking.android;

public class bl {

	public bl(String transactionId, long totalCostInMicros) {
	}

	public bl a(String affiliation) {
		return this;
	}

	public bl a(long totalTaxInMicros) {
		return this;
	}

	public bl b(long shippingCostInMicros) {
		return this;
	}

	public bl b(String currencyCode) {
		return this;
	}

	public bj a() {
		return new bj();
	}
}
