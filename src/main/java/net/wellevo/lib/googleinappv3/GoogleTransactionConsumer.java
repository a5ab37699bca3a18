/*
 * Consumes one Google Play purchase by its token. consume() binds to the Play billing service.
 * When the binding completes, onServiceConnected passes the purchase token to the service and
 * unbinds in a finally block, so each bind covers a single attempt whether that attempt succeeds
 * or throws. A nonzero service response is logged with the order id and token, not thrown.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.a.a.a.a;
import com.a.a.a.b;

public class GoogleTransactionConsumer {

	a mService;
	Purchase purchase;
	Context context;

	/**
	 * The context has to stay usable until the connection arrives, because binding, consuming and
	 * unbinding all go through it.
	 */
	public GoogleTransactionConsumer(Context context, Purchase purchase) {
		this.context = context;
		this.purchase = purchase;
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = b.a(service);
			try {
				// Exceptions are logged here and never reach the caller of consume(), which has
				// already returned after bindService.
				consume(context, mService, purchase);
			} catch (Exception e) {
				Log.e("MONETIZATION", "GoogleTransactionsReceiver onServiceConnected failed "
						+ e.toString(), e);
			} finally {
				if (mServiceConn != null) {
					context.unbindService(mServiceConn);
				}
			}
		}
	};

	final void consume(Context applicationContext, a mService,
			final Purchase pPurchase) throws RemoteException {
		int consumeResponse = mService.b(3, applicationContext.getPackageName(),
				pPurchase.getToken());

		if (consumeResponse != 0) {
			Log.e("MONETIZATION", "consumeResponse=" + consumeResponse
					+ " for purchase order id=" + pPurchase.getOrderId() + " and token="
					+ pPurchase.getToken());
		}
	}

	/** Binds to the billing service; the purchase is consumed once it is connected */
	public void consume() {
		context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
	}

}
