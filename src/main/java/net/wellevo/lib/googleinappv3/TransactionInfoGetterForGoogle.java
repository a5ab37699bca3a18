/*
 * Builds one confirmation URL and reads it, retrying only when a read or its parsing fails. At
 * most three requests run, with two 5 s pauses, all on the calling thread. The first successful
 * read ends the loop whatever the result, and processHttpCall records that result. Only
 * "confirmed" also notifies BillingService and consumes the purchase.
 */
package net.wellevo.lib.googleinappv3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URLEncoder;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.PaymentState;

import org.json.JSONObject;

/**
 * Asks the monetization server to confirm a Google purchase, sending the purchase data and its signature.
 * When the server confirms, the application gets PURCHASE_CONFIRMED and the purchase is consumed.
 */
public class TransactionInfoGetterForGoogle {
	/**
	 * Worst case: three failed reads and 2 × 5000 ms of sleep before the timeout log.
	 */
	static final int MAX_ATTEMPTS = 3;
	static final long RETRY_DELAY_MS = 5000;

	private final Context context;
	private final Purchase purchase;

	public TransactionInfoGetterForGoogle(Context context, Purchase purchase) {
		this.context = context;
		this.purchase = purchase;
	}

	public void callHttpUntilTimeoutOrSuccess() {
		// String.valueOf turns a null signature into the text "null" instead of throwing.
		String url = new DonateServiceUtils(context).getServerHost() + DonateServiceUtils.URL_GET_ANSWER
				+ "event_id=" + URLEncoder.encode(purchase.getOrderId())
				+ "&purchase_data=" + URLEncoder.encode(purchase.getOriginalJson())
				+ "&signature=" + URLEncoder.encode(String.valueOf(purchase.getSignature()));

		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			String content;
			try {
				// {"result": ...}, read as Monetization.checkTransaction reads it; processHttpCall takes the value as JSON
				String result = new JSONObject(new HttpAdapter().readHttpContent(url)).getString("result");
				// Lowercased and then JSON-quoted, so a result of Confirmed becomes "confirmed" in
				// quotes, the exact form the check below compares.
				content = JSONObject.quote(result.toLowerCase());
			} catch (Exception e) {
				Log.w("MONETIZATION", "Confirmation attempt " + attempt + " failed for order id=" + purchase.getOrderId() + ": " + e.toString());
				// No pause after the last attempt, so the timeout log follows at once.
				if (attempt < MAX_ATTEMPTS) {
					try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException ie) {
						// An interrupt ends the method with nothing recorded and no timeout log.
						return;
					}
				}
				continue;
			}

			// Runs for every successful read, including results other than confirmed; a record id
			// still at -1 is passed as -1.
			new GoogleInAppBillingManagerV3().processHttpCall(context, url, content,
					(int) purchase.getTransactionStorageRecordId());
			if ("\"confirmed\"".equals(content)) {
				Intent intent = new Intent("wellevo.PURCHASE_CONFIRMED");
				intent.setClass(context, BillingService.class);
				intent.putExtra("purchase", purchase);
				intent.putExtra("paymentState", PaymentState.PURCHASE_CONFIRMED.ordinal());
				context.startService(intent);

				// Consumption comes only after the confirmation was sent to BillingService.
				new GoogleTransactionConsumer(context, purchase).consume();
			}
			return;
		}
		// Reached only when all three attempts threw.
		Log.w("MONETIZATION", "Confirmation timed out for order id=" + purchase.getOrderId());
	}
}
