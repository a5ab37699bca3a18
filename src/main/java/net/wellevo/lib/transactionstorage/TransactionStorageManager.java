/*
 * Brings the local transaction table in line with records kept on the monetization server, and
 * also triggers the restore of owned in-app purchases through GoogleTransactionsReceiver.
 * restoreTransactionsFromServer builds a request URL from the server host, account name and
 * promotion id, reads the JSON reply over HTTP and passes each transaction to
 * saveOrUpdateJsonTransactionInDb. That method inserts or updates rows through
 * TransactionStorageDbAdapter. Two static flags, read under a lock on a string constant, stop the
 * Google step and an already successful server restore from repeating in the same process.
 */
package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.googleinappv3.GoogleTransactionsReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionStorageManager {
	/**
	 * A string literal, so every instance in the process locks the same interned object and calls
	 * to restoreTransactionsFromServer run one at a time.
	 */
	private static final String RESTORE_TRANSACTIONS_MUTEX = "TransactionStorageManager.RESTORE_TRANSACTIONS_MUTEX";
	/**
	 * Set only after a reply with error 0 has been fully processed; any failure leaves it false so
	 * the next call tries again.
	 */
	private static boolean allTransactionsAreRestored = false;
	/**
	 * Public and static; it is cleared once the bind request is issued, not when the Google
	 * restore finishes, so later calls skip the Google step even if that restore fails.
	 */
	public static boolean needToCallGoogleForTransactionRestoring = true;
	final String URL_GET_TRANSACTION_LIST = "/api1/transaction_list/get_transactions?"; 

	private final Context context;

	public TransactionStorageManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Handles only entries whose payment_method is 2; others are ignored. A missing key, or an
	 * event_date not in the form yyyy-MM-dd HH:mm:ss, throws to the caller, which then stops
	 * processing the remaining entries.
	 */
	private void saveOrUpdateJsonTransactionInDb(JSONObject jsonObject) throws ParseException, JSONException{
		String transactionId = jsonObject.getString("transaction_id"); 
		int jsonPaymentMethod = jsonObject.getInt("payment_method"); 
		if (jsonPaymentMethod == 2){
			PaymentMethod paymentMethodId = PaymentMethod.PAYMENT_METHOD2;
			String metaInfo = jsonObject.getString("meta_info");
			String productName = jsonObject.getString("product_name");
			String monetizationServerInformed = jsonObject.getString("event_date"); 
			boolean applicationServerInformed = jsonObject.getBoolean("app_server_informed");
			
			TransactionStorageDbAdapter dbAdapter = new TransactionStorageDbAdapter(context);
			
			TransactionRecordInfo record = dbAdapter.findByTransactionId(transactionId);
			// Unknown transaction ids are inserted with the flags true, true, the JSON
			// app_server_informed value, false, false and the parsed event date; known ids are
			// only updated.
			if (record == null){
				dbAdapter.addTransactionRecord(paymentMethodId, transactionId, productName, metaInfo, 
						true, true, applicationServerInformed, false, false, 
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(monetizationServerInformed));
				Log.d("MONETIZATION", "insert transaction from server with id " + transactionId);
			} else {
				long recordId = record.getId().intValue();
				dbAdapter.monetizationServerInformed(recordId);
				// This branch only sets the application-server mark, so a false value from the
				// server leaves an existing mark in place.
				if (applicationServerInformed){
					dbAdapter.applicationServerInformed(recordId);
				}
				Log.d("MONETIZATION", "updated transaction from server with id " + transactionId);
			}
		}		
	}
	
	public void restoreTransactionsFromServer(){
		synchronized (RESTORE_TRANSACTIONS_MUTEX) {
			if (needToCallGoogleForTransactionRestoring) {
				new GoogleTransactionsReceiver(context).getTransactions();
				needToCallGoogleForTransactionRestoring = false;
			}

			if (allTransactionsAreRestored){
				Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored in this session");
				return;
			}
			
			Log.i("MONETIZATION", "Starting restoring info from the monetization server...");
			
			DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
			// The path ends in '?', so the parameters begin with '&'. For account a and promotion
			// p the query becomes '?&account=a&promotion=p', and the account part is dropped when
			// the name is null or blank.
			String url = donateServiceUtils.getServerHost() + URL_GET_TRANSACTION_LIST;
			
			String account = donateServiceUtils.getPrimaryAccountName(null);
			if (account != null && account.trim().length() > 0){
				url = url + "&account=" + account;
			}
			
			try {
				String promotionId = donateServiceUtils.getPromotionId();
				url = url + "&promotion=" + promotionId;
			} catch (PurchaseConfigurationException e) {
				Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
				// Returning here skips the request without setting allTransactionsAreRestored, so
				// a later call retries.
				return; // no promotion id, can't do anything
			}
			
			Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);
			
			int i = 0;
			int transactionsListLength = 0;
			try {
				String httpContent = new HttpAdapter().readHttpContent(url);
				
				if (httpContent != null){
					JSONObject jsonObject = new JSONObject(httpContent);
					// Matches only when the parsed error value is an Integer equal to 0; any other
					// value or type, such as the string "0", leaves the rows untouched and the
					// flag false.
					if (Integer.valueOf(0).equals(jsonObject.get("error"))){
						JSONArray jsonArray = jsonObject.getJSONArray("transactions");
						transactionsListLength = jsonArray.length();
						if (transactionsListLength > 0) {
							for (i = 0; i < jsonArray.length(); i++){
								JSONObject ob = jsonArray.getJSONObject(i);
								saveOrUpdateJsonTransactionInDb(ob);
							} 
						}
						
						allTransactionsAreRestored = true;
					}
				}
			} catch (Exception e) {
				// i and transactionsListLength locate the entry that failed. Rows saved before it
				// stay saved, and the flag stays false, so the whole list is fetched again next
				// time.
				Monetization.errorLog(context, "restoreTransactionsFromServer exception: " + e.toString() + " for i=" + i + " of " + transactionsListLength, e);
			}
			
			Log.i("MONETIZATION", "restoreTransactionsFromServer completed");
		}
	}
}
