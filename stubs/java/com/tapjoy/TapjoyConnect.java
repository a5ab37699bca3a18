/*
 * Stand-in for the Tapjoy offers/points SDK (com.tapjoy.TapjoyConnect): only the calls the app makes.
 * It earns nothing: it shows no offers and every points answer is 0.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	private static final String CURRENCY = "points";

	private static final TapjoyConnect instance = new TapjoyConnect();

	public static void enableLogging(boolean enable) {
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffers() {
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, 0);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		notifier.getSpendPointsResponse(CURRENCY, 0);
	}
}
