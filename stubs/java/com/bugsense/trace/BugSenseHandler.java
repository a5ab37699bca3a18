/*
 * Stand-in for the BugSense crash-reporting SDK (com.bugsense.trace.BugSenseHandler): only the calls the app makes.
 * It starts and closes no session and sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void closeSession(Context context) {
	}
}
