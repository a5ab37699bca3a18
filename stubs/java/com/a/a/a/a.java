/*
 * Stand-in for the Google Play In-app Billing v3 service interface (IInAppBillingService) in the app's obfuscated
 * form: a(5 args) = getBuyIntent, a(4 args) = getPurchases, b = consumePurchase. b.a(IBinder) hands out the unpaid
 * answer.
 */
package com.a.a.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {

	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
