/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the service manager (dispatch period, dispatch). Nothing is dispatched.
 */
package com.google.analytics.tracking.android;

public class q {

	private static final q instance = new q();

	public static q a() {
		return instance;
	}

	public void a(int dispatchPeriodSeconds) {
	}

	public void c() {
	}
}
