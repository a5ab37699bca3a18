/*
 * Entry point for Google Play purchases. It keeps the context and listener in static weak
 * references, hands purchase requests to GoogleActivitySupport, and updates stored transaction
 * flags from server replies. The two-argument constructor has to run first, because
 * requestPurchase reads the static context it stores and throws PurchaseException once that
 * reference has been cleared. The listener goes both to lastListener and to BillingService, which
 * receives the purchase outcomes sent by GoogleActivitySupport.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.a.a.a.a;
import com.a.a.a.b;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;
import net.wellevo.lib.exception.ErrorCode;

/**
 * Class for Google IAB v3 payments
 */
public class GoogleInAppBillingManagerV3 {

	a mService;
	/**
	 * Static and weak: shared by every instance, replaced by each constructor call, and empty once
	 * the referent is collected.
	 */
	volatile static WeakReference<Context> context;
	volatile static WeakReference<Activity> activity;
	String promotionId;
	volatile static WeakReference<PurchaseListener> lastListener;
	private static final Object listenerMutex = new Object();

	public GoogleInAppBillingManagerV3() {

	}

	/**
	 * A non-null listener replaces lastListener even when one is already set; the earlier listener
	 * is only logged about. A null or blank promotion id throws PurchaseConfigurationException
	 * after the listener and context have already been stored.
	 */
	public GoogleInAppBillingManagerV3(final Context applicationOrActivityContext, final PurchaseListener listener)
			throws PurchaseConfigurationException {
		if (listener != null) {
			synchronized (listenerMutex) {
				if (lastListener != null) {
					Log.e("MONETIZATION",
							"Your previous listener is not empty. "
									+ "Please call unregisterListener method before creating new Monetization object");
				}
				lastListener = new WeakReference<PurchaseListener>(listener);
			}
		}

		BillingService.setListener(listener);
		context = new WeakReference<Context>(applicationOrActivityContext);
		DonateServiceUtils donateServiceUtils = new DonateServiceUtils(applicationOrActivityContext);
		promotionId = donateServiceUtils.getPromotionId();
		if (promotionId == null || promotionId.trim().length() == 0) {
			throw new PurchaseConfigurationException(
					"net.wellevo.PROMOTION_ID cannot be empty");
		}
	}

	public void getPurchases(final Context applicationOrActivityContext) {
		ServiceConnection mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = b.a(service);
			}
		};

		// A RemoteException from this call is logged, not thrown.
		try {
			mService.a(3, applicationOrActivityContext.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			Monetization.errorLog(applicationOrActivityContext, "GoogleInAppBillingManagerV3 remove exception: "
					+ e.toString(), e);
		}
	}

	/**
	 * Always returns false and leaves both lastListener and the BillingService listener as they
	 * are.
	 */
	public boolean unregisterListener(final PurchaseListener listener) {
		return false;
	}

	public boolean isBillingAvailable(final Context applicationOrActivityContext) {
		// no need to be implemented for Google
		return true;
	}

	/**
	 * Passes the product data through GoogleActivitySupport's static fields, then launches it.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and with an activity the
	 * request code 55 is used. The method returns true whenever it gets past the null-context
	 * check, and the purchase outcome arrives later through BillingService.
	 */
	public boolean requestPurchase(final String productId, final String productName,
			final String metaInfo, final Activity activity) throws PurchaseException {
		final Context applicationOrActivityContext = context.get();
		if (applicationOrActivityContext == null) {
			throw new PurchaseException(ErrorCode.UNDEFINED, "Context is null");
		}
		GoogleActivitySupport.productName = productName;
		GoogleActivitySupport.productId = productId;
		GoogleActivitySupport.metaInfo = metaInfo;
		final Intent intent = new Intent(applicationOrActivityContext, GoogleActivitySupport.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (activity != null) {
			activity.startActivityForResult(intent, 55);
		} else
			applicationOrActivityContext.startActivity(intent);
		return true;
	}

	public void processHttpCall(final Context applicationOrActivityContext, final String url,
			final String responseString, final int notificationId) {
		Monetization.info("GoogleInAppBillingManagerV3.processHttpCall called for url: " + url + ", content: "
				+ responseString + " notificationId: " + notificationId);

		BillingManagerHelper billingManagerHelper = new BillingManagerHelper(applicationOrActivityContext,
				PaymentMethod.PAYMENT_METHOD2);
		// The body is compared with JSON string literals, quotes included, so it must be
		// "confirmed" with its surrounding quotes. Any other response leaves the stored flags
		// unchanged.
		if ("\"confirmed\"".equals(responseString)) {
			billingManagerHelper.setServerInformed(notificationId, true, true);
			billingManagerHelper.setApplicationInformed(notificationId, false, true);
		} else if ("\"unavailable_app_server\"".equals(responseString)) {
			billingManagerHelper.setServerInformed(notificationId, true, false);
		}
	}

}
