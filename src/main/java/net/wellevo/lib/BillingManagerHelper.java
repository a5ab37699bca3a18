package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

/**
 * Records the steps of a store purchase in the transaction storage.
 */
public class BillingManagerHelper {
    private final Context context;
    private final PaymentMethod paymentMethod;

    public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    /**
     * @return id of the row of this order; an order already stored keeps its row
     */
    public long saveTransactionToDatabase(String orderId, String metaInfo, String productName) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo record = adapter.findByTransactionId(orderId);
        if (record != null) {
            Log.d(Monetization.TAG, "transaction " + orderId + " is already stored");
            return record.getId().longValue();
        }
        return adapter.addTransactionRecord(paymentMethod, orderId, productName, metaInfo,
                false, false, false, false, false, new Date());
    }

    public void setMoneyCharged(String orderId) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo record = adapter.findByTransactionId(orderId);
        if (record != null) {
            adapter.updateProperty(record.getId().intValue(), "money_charged", true);
        }
    }

    /** Marks which servers were informed; a false flag leaves its column as it is */
    public void setServerInformed(int rowId, boolean monetizationServer, boolean applicationServer) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        if (monetizationServer) {
            adapter.monetizationServerInformed(rowId);
        }
        if (applicationServer) {
            adapter.applicationServerInformed(rowId);
        }
    }

    /** Marks what the application was told; a false flag leaves its column as it is */
    public void setApplicationInformed(int rowId, boolean aboutMoneyCharged, boolean aboutConfirmation) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        if (aboutMoneyCharged) {
            adapter.updateProperty(rowId, "android_application_informed_about_money_charged", true);
        }
        if (aboutConfirmation) {
            adapter.updateProperty(rowId, "android_application_informed_about_confirmation", true);
        }
    }
}
