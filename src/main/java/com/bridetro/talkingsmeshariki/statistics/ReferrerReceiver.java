/*
 * Handles a broadcast whose extras hold a "referrer" string and stores that string with
 * PreferencesHelper. Broadcasts without extras are ignored.
 */
package com.bridetro.talkingsmeshariki.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

public class ReferrerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		// A missing key yields null, which is still passed on and saved.
		String referrerString = extras.getString("referrer");
		
		PreferencesHelper preferences = new PreferencesHelper(context);
		preferences.saveReferrerString(referrerString);
		
	}
	
}
