/*
 * Routes the two CartoonsService broadcasts to CartoonsMainFragment. A status change closes the
 * checking dialog and then offers a restore or shows an error, and a restore result passes its
 * count on.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

class CartoonsStatusReceiver extends BroadcastReceiver {
	final CartoonsMainFragment fragment;
	
	CartoonsStatusReceiver(CartoonsMainFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED)) {
			int status = intent.getIntExtra(CartoonsService.EXTRA_STATUS, -1); 
			// A broadcast without a status extra is ignored and the checking dialog stays.
			// Statuses other than OK and ERROR only close it.
			if (status != -1) {
				if (fragment.progressDialog != null) {
					fragment.getFragmentManager().beginTransaction().remove(fragment.progressDialog).commit();
					fragment.progressDialog = null;
				}
				if (status == CartoonsService.STATUS_OK){
					PreferencesHelper preferencesHelper = new PreferencesHelper(fragment.getActivity());
					// The restore is offered only until one has finished and set this flag.
					if (!preferencesHelper.getBoolean("key_cartoons_restore_performed", false)) {
						fragment.showConfirmDialog();
					}
				} else if (status == CartoonsService.STATUS_ERROR){
					fragment.showErrorAlert();

				}
			}
		} else if (intent.getAction().equalsIgnoreCase(CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS)) {
			// A missing count reads as 0, giving the "no cartoons" message.
			int restored = intent.getIntExtra(CartoonsService.EXTRA_RESTORED, 0); 
			fragment.onRestoreFinished(restored);
		} 
	}
}
