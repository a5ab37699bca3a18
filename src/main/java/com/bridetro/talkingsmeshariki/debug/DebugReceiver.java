/*
 * Handles debug broadcasts that reset or adjust stored app state. The constructor builds a filter
 * of nine action strings, and register or unregister attach the receiver to a context with that
 * filter. onReceive compares the action, ignoring case, against each string in a chain of separate
 * ifs and runs the matching store or manager call. Most of those calls receive an AppInfo built
 * for that broadcast.
 */
package com.bridetro.talkingsmeshariki.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.share.FeedbackStore;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.CompletionStatusStore;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallStorage;
import com.bridetro.youtube.util.AppInfo;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.layers.menu.SharedStatus;
import com.bridetro.talkingsmeshariki.cartoons.downloads.CartoonDownloadCache;
import com.bridetro.talkingsmeshariki.cartoons.CartoonStorage;

public class DebugReceiver extends BroadcastReceiver {

	private static final String TAG = DebugReceiver.class.getSimpleName();

	/**
	 * Built once in the constructor; register subscribes with exactly these nine actions.
	 */
	private IntentFilter actionFilter;

	public DebugReceiver() {
		actionFilter = new IntentFilter();
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_FEED_BACK_STATUS" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NAUDI" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_DAVANA_NAUDI" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NOPIRKTAS_PARTIKUMS" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DAVANAS_STATUS" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_OFFERS" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_SHOW_TOAST" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DOWNLOADS" );
		actionFilter.addAction( "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_PREFERENCES" );
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.verboseFormatted(TAG, "onReceive: %s", intent);

		// The action is read once, and a null action returns before any store is touched.
		final String action = intent.getAction();
		// std. sanity checks
		if( action == null ){
			// do nothing, can't handle null action
			return;
		}

		// Created for every non-null action, including ACTION_DAVANA_NAUDI and ACTION_SHOW_TOAST,
		// which do not use it.
		AppInfo appInfo = new AppInfo( context );

		// The checks are separate ifs, not else-ifs. Because the nine strings differ even ignoring
		// case, at most one block runs per broadcast.
		if (action.equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_FEED_BACK_STATUS")) {
			new FeedbackStore( context ).resetIfRequested( appInfo );
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NAUDI")) {
			new CoinsStore( context ).clearIfRequested( appInfo );
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_DAVANA_NAUDI")) {
			// Passes a fixed 100 to addCoins on each such broadcast, without going through
			// AppInfo.
			new CoinsStore( context ).addCoins( 100 );
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NOPIRKTAS_PARTIKUMS")) {
			ProductCatalog.getInstance( context ).resetOnTestModeChange(appInfo);
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DAVANAS_STATUS")) {
			new CompletionStatusStore( context ).clearIfRequested( appInfo );
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_OFFERS")) {
			OfferwallStorage storage = new OfferwallStorage(context);
			// load current values
			storage.load();

			new OfferwallManager(context, storage).clearIfRequested( appInfo );
		}

		if (intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_SHOW_TOAST")) {
			// The received intent is passed into createShowToastIntent, and the service is started
			// with the intent that call returns.
			context.startService(OfferWallService.createShowToastIntent(context, intent));
		}

		if(intent.getAction().equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_PREFERENCES")){
			new PreferencesHelper( context ).clearIfNeeded( appInfo );
		}

		// This one action touches five stores in order: skin manager, utensil manager, shared
		// status, cartoon download cache, then cartoon statuses.
		if(action.equalsIgnoreCase("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DOWNLOADS")){
			SkinManager.getInstance(context).clearIfFlagged( appInfo );// clear skin manager
			(new UtensilManager(context)).clearIfRequested( appInfo );

			SharedStatus status = new SharedStatus(context);
			status.resetIfRequested( appInfo );

			// clear cartoon downloads and statuses
			(new CartoonDownloadCache(context)).clearIfRequested( appInfo );
			CartoonStorage cartoonStatuses = new CartoonStorage( context );
			cartoonStatuses.clearStatuses( appInfo );
		}
	}

	public void register(Context context){
		// Uses the filter from the constructor; unregister must later be given the same context.
		context.registerReceiver(this, actionFilter);
	}

	public void unregister(Context context){
		// On Android, unregisterReceiver throws IllegalArgumentException if this receiver is not
		// currently registered on that context.
		context.unregisterReceiver( this );
	}

}
