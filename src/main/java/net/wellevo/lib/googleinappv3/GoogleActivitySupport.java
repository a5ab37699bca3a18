/*
 * Runs a single Google Play in-app purchase inside a short-lived activity. onCreate binds to the
 * Play billing service. onServiceConnected reads productId and metaInfo from the static fields
 * that GoogleInAppBillingManagerV3.requestPurchase sets before launching this activity, then
 * either launches the BUY_INTENT with request code 1001 or reports a cancellation to
 * BillingService. onActivityResult handles that 1001 result on a new thread: a successful purchase
 * is stored through BillingManagerHelper and sent to BillingService as MONEY_CHARGED, while
 * cancellations and errors are sent as CANCELLED. The activity finishes right after starting that
 * thread and unbinds in onDestroy.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.a.a.a.a;
import com.a.a.a.b;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

public class GoogleActivitySupport extends Activity {
	/**
	 * Static request parameters shared with GoogleInAppBillingManagerV3; each requestPurchase
	 * overwrites them, so the service connection sees only the latest request's values.
	 */
	public static String productName;
	public static String productId;
	public static String metaInfo;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	// These are the codes returned by Google Play services api for in-app payments
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// Base of the internal IAB helper error codes.
	// They are different from Activity.RESULT_OK and Activity.RESULT_CANCELED
	public static final int IABHELPER_ERROR_BASE = -1000;

	/**
	 * Held weakly, so this static field does not keep the Monetization instance from being
	 * collected.
	 */
	public static WeakReference<Monetization> weakMonetization;

	/**
	 * Maps a billing response code to "code:text". Codes at or below -1000 index the helper table
	 * by -1000 minus the code: -1003 gives index 3, "-1003:Purchase signature verification
	 * failed", while -1020 gives index 20, past the nine entries, so it returns "-1020:Unknown IAB
	 * Helper Error". Codes 0 to 8 index the response table directly, so 5 gives "5:Developer
	 * Error". Any other code gives "code:Unknown".
	 */
	public static String getResponseDesc(int code) {
		String[] responses = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
				.split("/");
		String[] iabhelper_errors = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error"
				.split("/");
		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelper_errors.length) {
				return iabhelper_errors[index];
			} else {
				return String.valueOf(code) + ":Unknown IAB Helper Error";
			}
		} else if (code < 0 || code >= responses.length) {
			return String.valueOf(code) + ":Unknown";
		} else {
			return responses[code];
		}
	}

	public static void setMonetization(Monetization monetization) {
		weakMonetization = new WeakReference<>(monetization);
	}

	/**
	 * A missing RESPONSE_CODE extra counts as OK, and a Long is narrowed to int. Any other type
	 * throws, which the catch in onActivityResult turns into a CANCELLED report.
	 */
	int getResponseCodeFromIntent(Intent i) {
		final Object responseCodeObj = i.getExtras().get(RESPONSE_CODE);
		if (responseCodeObj == null) {
			Log.e("MONETIZATION", "Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		}

		final int responseCode;
		if (responseCodeObj instanceof Integer) {
			responseCode = (Integer) responseCodeObj;
		} else if (responseCodeObj instanceof Long) {
			responseCode = (int) ((Long) responseCodeObj).longValue();
		} else {
			Log.e("MONETIZATION", "Unexpected type for intent response code.");
			Log.e("MONETIZATION", responseCodeObj.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: "
					+ responseCodeObj.getClass().getName());
		}
		return responseCode;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 1001 is the request code passed to startIntentSenderForResult below; a result with any
		// other code only finishes the activity.
		if (requestCode == 1001) {
			// The work runs on its own thread and uses the application context, which stays valid
			// after finish() below destroys this activity.
			new Thread() {
				@Override
				public void run() {
					try {
						int responseCode = getResponseCodeFromIntent(data);
						if (resultCode == Activity.RESULT_OK) {
							if (responseCode == BILLING_RESPONSE_RESULT_OK) {
								String key = data.getStringExtra("INAPP_PURCHASE_DATA");
								String sign = data.getStringExtra("INAPP_DATA_SIGNATURE");
								Purchase purchase = new Purchase(key, sign);
								BillingManagerHelper billingManagerHelper = new BillingManagerHelper(
										getApplicationContext(), PaymentMethod.PAYMENT_METHOD2);
								// The transaction is saved and marked as charged before
								// BillingService is told, so the stored record id travels with the
								// purchase in the intent.
								purchase.setTransactionStorageRecordId(billingManagerHelper.saveTransactionToDatabase(
										purchase.getOrderId(), purchase.getDeveloperPayload(),
										purchase.getSku()));
								billingManagerHelper.setMoneyCharged(purchase.getOrderId());
								Intent intent = new Intent("wellevo.MONEY_CHARGED");
								intent.setClass(getApplicationContext(), BillingService.class);
								intent.putExtra("purchase", purchase);
								intent.putExtra("paymentState", PaymentState.MONEY_CHARGED.ordinal());
								getApplicationContext().startService(intent);

								TransactionInfoGetterForGoogle transactionInfoGetterForGoogle = new TransactionInfoGetterForGoogle(
										getApplicationContext(), purchase);
								transactionInfoGetterForGoogle.callHttpUntilTimeoutOrSuccess();
							} else {
								Log.e("MONETIZATION",
										"Result code was OK but in-app billing response was not OK: "
												+ getResponseDesc(responseCode));
							}
						} else if (resultCode == Activity.RESULT_CANCELED) {
							Log.i("MONETIZATION", "Purchase canceled - Response: "
									+ getResponseDesc(responseCode));
							Intent intent = new Intent("ACTION_CANCELLED");
							intent.setClass(getApplicationContext(), BillingService.class);
							intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
							getApplicationContext().startService(intent);
						}
					} catch (Exception e) {
						Log.e("MONETIZATION", "Error processing purchase: " + e.toString(), e);
						Intent intent = new Intent("ACTION_CANCELLED");
						intent.setClass(getApplicationContext(), BillingService.class);
						intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
						getApplicationContext().startService(intent);
					}
				}
			}.start();
		}

		// Runs for every request code, right after the thread starts and without waiting for it.
		finish();
	}

	boolean showInAppDialog = false;
	a mService;
	/**
	 * Starts the purchase as soon as the binding completes, so onCreate only has to bind.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = b.a(service);

			try {
				Bundle buyIntentBundle = mService.a(3, getApplicationContext()
						.getPackageName(), productId, "inapp", metaInfo);
				// Without a BUY_INTENT the purchase cannot start, so BillingService gets CANCELLED
				// and the activity closes.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pendingIntent == null) {
					Log.w("MONETIZATION",
							"Unable to start purchase (pendingIntent is null). Maybe you have already bought this item?");
					Intent intent = new Intent("ACTION_CANCELLED");
					intent.setClass(getApplicationContext(), BillingService.class);
					intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
					getApplicationContext().startService(intent);
					finish();
				} else {
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0));

					// Set only when the buy flow was actually launched, not on the null-intent or
					// exception paths.
					TransactionStorageManager.needToCallGoogleForTransactionRestoring = true;
				}
			} catch (Exception e) {
				Log.e("MONETIZATION", "GoogleActivitySupport payment failed " + e.toString(), e);
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showInAppDialog = true;

		// Binds explicitly to the com.android.vending package; BIND_AUTO_CREATE starts the service
		// if needed, and the connection arrives in mServiceConn.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}
}
