/*
 * Stand-in for the Google Play In-app Billing v3 service stub (IInAppBillingService.Stub) in the app's obfuscated
 * form: a(IBinder) = asInterface. The service it returns answers unpaid: no buy intent (RESPONSE_CODE 3, billing
 * unavailable), no purchases, and consumes nothing. Only a test's own call to setServiceForTest changes that.
 */
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class b {

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static a serviceForTest;

	/** For tests only: the service that a(IBinder) returns from now on; null restores the unpaid one. */
	public static void setServiceForTest(a service) {
		serviceForTest = service;
	}

	public static a a(IBinder binder) {
		if (serviceForTest != null) {
			return serviceForTest;
		}
		return new Unpaid();
	}

	private static class Unpaid implements a {

		@Override
		public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return bundle;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public int b(int apiVersion, String packageName, String purchaseToken) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
