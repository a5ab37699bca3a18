/*
 * Parses the Play purchase JSON once in its constructor and keeps the raw JSON and signature
 * unchanged, so they can be sent on for verification. Missing keys become empty strings, because
 * optString returns one, while malformed JSON throws JSONException. Being Serializable lets a
 * Purchase travel as an intent extra to BillingService.
 */
package net.wellevo.lib.googleinappv3;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it (INAPP_PURCHASE_DATA and its INAPP_DATA_SIGNATURE).
 */
public class Purchase implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;
	private final String developerPayload;
	/**
	 * -1 means no transaction_list row is linked yet; TransactionInfoGetterForGoogle casts this
	 * value to int.
	 */
	private long transactionStorageRecordId = -1;

	public Purchase(String purchaseJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(purchaseJson);
		this.originalJson = purchaseJson;
		this.signature = signature;
		this.orderId = json.optString("orderId");
		this.sku = json.optString("productId");
		// Prefers "token" and falls back to "purchaseToken"; when neither key exists, the token is
		// the empty string.
		this.token = json.optString("token", json.optString("purchaseToken"));
		this.developerPayload = json.optString("developerPayload");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public long getTransactionStorageRecordId() {
		return transactionStorageRecordId;
	}

	public void setTransactionStorageRecordId(long transactionStorageRecordId) {
		this.transactionStorageRecordId = transactionStorageRecordId;
	}
}
