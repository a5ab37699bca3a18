/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the transaction builder.
 */
package com.google.analytics.tracking.android;

public class bl {

	private final String transactionId;
	private final long totalCostInMicros;
	private String affiliation;
	private long totalTaxInMicros;
	private long shippingCostInMicros;
	private String currencyCode;

	public bl(String transactionId, long totalCostInMicros) {
		this.transactionId = transactionId;
		this.totalCostInMicros = totalCostInMicros;
	}

	public bl a(String affiliation) {
		this.affiliation = affiliation;
		return this;
	}

	public bl a(long totalTaxInMicros) {
		this.totalTaxInMicros = totalTaxInMicros;
		return this;
	}

	public bl b(long shippingCostInMicros) {
		this.shippingCostInMicros = shippingCostInMicros;
		return this;
	}

	public bl b(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}

	public bj a() {
		return new bj(transactionId + "|" + affiliation + "|" + totalCostInMicros + "|" + totalTaxInMicros + "|"
				+ shippingCostInMicros + "|" + currencyCode);
	}
}
