/*
 * Turns a started intent that carries a PaymentState ordinal and an optional serialized Purchase
 * into a PurchaseResponse for Google billing, and hands it to the listener last passed to
 * setListener. That listener is static, so it is shared by the whole process. The intent's action
 * is never read, and each start ends by stopping the service again.
 */
package net.wellevo.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.wellevo.lib.googleinappv3.Purchase;

/**
 * Hands the purchase events of the store flow ("wellevo.MONEY_CHARGED", "wellevo.PURCHASE_CONFIRMED",
 * "ACTION_CANCELLED") to the application's listener on the main thread.
 */
public class BillingService extends Service {
    public static final String EXTRA_PURCHASE = "purchase";
    public static final String EXTRA_PAYMENT_STATE = "paymentState";

    private static PurchaseListener listener;

    public static void setListener(PurchaseListener aListener) {
        listener = aListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PAYMENT_STATE)) {
            // The extra is an ordinal, so 1 gives PURCHASE_CONFIRMED, and a value outside 0..2
            // throws ArrayIndexOutOfBoundsException.
            PaymentState paymentState = PaymentState.values()[intent.getIntExtra(EXTRA_PAYMENT_STATE, 0)];
            Purchase purchase = (Purchase) intent.getSerializableExtra(EXTRA_PURCHASE);
            PurchaseResponse response = new PurchaseResponse(PaymentMethod.PAYMENT_METHOD2, paymentState,
                    purchase != null ? purchase.getOrderId() : null,
                    purchase != null ? purchase.getDeveloperPayload() : null);
            // Read once so that the null check and the call see the same listener even if
            // setListener runs in between.
            PurchaseListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onPurchaseEventReceive(response);
            } else {
                Log.w(Monetization.TAG, "BillingService: no listener for " + paymentState);
            }
        }
        // stopSelf(startId) stops the service only when no later start is pending, and
        // START_NOT_STICKY keeps the system from restarting it with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
