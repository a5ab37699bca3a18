/*
 * Restores in-app purchases the device already owns into the local transaction store.
 * getTransactions binds to the service behind the
 * com.android.vending.billing.InAppBillingService.BIND action. When the connection arrives, the
 * callback stores the remote handle in mService and starts a worker thread. That thread pages
 * through owned items with restoreAllTransactions and then unbinds. Each owned item is parsed into
 * a Purchase, saved and marked as charged through BillingManagerHelper, and then handed to
 * TransactionInfoGetterForGoogle, while the constructor's context is shared by the binding, the
 * callback and the worker thread.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.a.a.a.a;
import com.a.a.a.b;

import java.util.ArrayList;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseConfigurationException;

import org.json.JSONException;

public class GoogleTransactionsReceiver {

	// Keys for the responses from InAppBillingService
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Bundle keys read by restoreAllTransactions; the code indexes the three list keys together,
     * so the same position in each describes one owned item.
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    
    /**
     * Returned by getResponseCodeFromBundle when the bundle carries no response code at all.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    
    /**
     * Set once by the constructor; used to bind and unbind, and by the worker thread for the
     * package name and database work.
     */
    Context context;
    
	a mService;
    /**
     * The same object must be passed to bindService and unbindService, so it is kept as a field;
     * Android delivers both callbacks on the main thread, which is why the restore work is moved
     * to a new thread.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops, so a later read of the field sees no handle.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            mService = b.a(service);
            
            // The paging calls and the HTTP work in TransactionInfoGetterForGoogle block, so they
            // run here instead of on the main thread. The service is unbound only after
            // restoreAllTransactions returns, and any exception is logged and ends the thread.
            new Thread(){
            	@Override
            	public void run(){
            		try {
						restoreAllTransactions(context, mService);
						if (mServiceConn != null){
							context.unbindService(mServiceConn);
						}
            		} catch (Exception e){
            			Log.e("MONETIZATION", "GoogleTransactionsReceiver onServiceConnected failed " + e.toString(), e);
            		}
            	}
            }.start();
        }
    };
	
    public GoogleTransactionsReceiver(Context context){
    	this.context = context;
    }

    /**
     * Used for restoring all user transactions
     * @throws RemoteException 
     * @throws PurchaseConfigurationException 
     */
    final void restoreAllTransactions(Context context, a service) throws RemoteException, PurchaseConfigurationException {
    	// Starts with no token to request the first page; each later request passes the token from
    	// the previous bundle. For example, two pages run the loop twice: first with null,
    	// receiving token T, then with T, receiving null, which ends the loop.
    	String continuationToken = null;

        do {
        	Bundle ownedItems = service.a(3, context.getPackageName(), "inapp", continuationToken);

        	// A null bundle ends the whole restore, including any pages not yet fetched.
        	if (ownedItems == null) return;
        	
        	// Throws RuntimeException when the code is neither Integer nor Long, which aborts the
        	// restore.
        	getResponseCodeFromBundle(ownedItems);
        	        	
        	ArrayList<String> skuList = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            for(int i = 0; i < purchaseDataList.size(); ++i) {
            	String purchaseData = purchaseDataList.get(i);
            	String signature = signatureList.get(i);
            	String sku = skuList.get(i);
            	
            	Log.d("MONETIZATION", "sku of restored item: " + sku );

                // A JSONException from parsing one item is logged and only that item is skipped;
                // other exceptions from saving or the HTTP step leave the method and stop the
                // remaining items and pages.
                try {
					Purchase event = new Purchase(purchaseData, signature);
					
					BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.PAYMENT_METHOD2);
					// The returned row id is stored in the Purchase before the order is marked as
					// charged and before the info getter runs with that Purchase.
					long insertedRowId = billingManagerHelper.saveTransactionToDatabase(event.getOrderId(), event.getDeveloperPayload(), event.getSku());  
					event.setTransactionStorageRecordId(insertedRowId);  
					billingManagerHelper.setMoneyCharged(event.getOrderId());

					Log.i("MONETIZATION", "Restored from google transaction with order id=" + event.getOrderId() + " and token=" + event.getToken());
					
					new TransactionInfoGetterForGoogle(context, event).callHttpUntilTimeoutOrSuccess(); 
				} catch (JSONException e) {
					Log.e("MONETIZATION", "new Purchase failed: " + e.toString(), e);
				}
            }
        } while (continuationToken != null);
	}	

	/**
	 * Accepts a boxed Integer or Long. A missing code counts as BILLING_RESPONSE_RESULT_OK, and a
	 * Long such as 7L becomes 7 by a narrowing cast, so values beyond the int range wrap. Any
	 * other type, for example a String, throws RuntimeException.
	 */
	int getResponseCodeFromBundle(Bundle bundle) {
		Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            Log.e("MONETIZATION", "Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        }
        else {
            Log.e("MONETIZATION", "Unexpected type for bundle response code.");
            Log.e("MONETIZATION", responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        } 
	}

	/**
	 * Only starts an asynchronous bind and returns at once; the restore happens later in
	 * onServiceConnected, and nothing further happens if the bind never connects.
	 */
	public void getTransactions() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
}
