/*
 * Tracks which offerwall offers the user has acted on. Offers come from OfferwallStorage, and each
 * offer's state is kept by package id in encrypted preferences as an OfferState label.
 * getNonInstalledOffers picks offers still in NONE whose package the PackageManager cannot find,
 * and setState allows only certain state changes. The offers map is the storage's own map as it
 * stood at construction or at the last reload, so call reload after the storage loads or replaces
 * its file.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.bridetro.talkingsmeshariki.preferences.EncryptedPreferences;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

public class OfferwallManager {
	private static final String TAG = OfferwallManager.class.getSimpleName();
	
	private OfferwallStorage storage;
	private Map<String,OfferItem> offers;
	/**
	 * Key list of the offers map, rebuilt by loadOffers and reload; its order follows the map's
	 * key set.
	 */
	private ArrayList<String> offerIds; 
	private SharedPreferences preferences;
		
	public OfferwallManager(Context ctx, OfferwallStorage storage) {		
		this.storage = storage;			
		this.preferences = new EncryptedPreferences(ctx, "OWM_test");
		loadOffers(ctx);
	}	
	
	private void loadOffers(Context ctx) {													
		this.offers = storage.getItems();			
		
		if(offerIds == null){
			offerIds = new ArrayList<String>();
		}
		
		if (this.offers.size() > 0) {
			for (String id : offers.keySet()) {
				offerIds.add(id);
			}
		}

	}
	
	
	public List<OfferItem> getNonInstalledOffers(Context ctx){
		PackageManager pm = ctx.getPackageManager();			
		// Ids whose stored state is PENDING or INSTALLED, that is anything but NONE, are excluded
		// before the package lookup.
		List<String> installedItemIds = getInstalledIds();
		Logger.verboseFormatted(TAG, "getNonInstalledOffers: installedItemsIds count=%d", installedItemIds.size());
		List<OfferItem> result = new ArrayList<OfferItem>();
		for(String id : offerIds){
			if(!installedItemIds.contains(id)){
				try {
					// getPackageInfo throws NameNotFoundException for a package absent from the
					// device, and only that case adds the offer.
					pm.getPackageInfo(id, 0);									
				} catch (PackageManager.NameNotFoundException e) {					
					// package is not installed on the device
					result.add(offers.get(id));
				}				
			}
		}
		Logger.verboseFormatted(TAG, "getNonInstalledOffers: count=%d", result.size());
		return result;
	}
	
	public List<OfferItem> getPendingOffers(){
		List<OfferItem> pendingOffers = new ArrayList<OfferItem>();
		
		for(OfferItem item : offers.values()){			
			String currentStateString = this.preferences.getString(item.getItemId(), OfferState.NONE.getLabel());
			OfferState currentState = OfferState.fromLabel(currentStateString);			
			if(currentState == OfferState.PENDING){
				pendingOffers.add(item);
			}
		}
		return pendingOffers;
	}
	
	private List<String> getInstalledIds(){
		List<String> result = new ArrayList<String>();		
		for(String id : offerIds){			
			OfferState state = getState(id);
			if(state != OfferState.NONE){
				result.add(id);
			}
		}
		return result;
	}

	public void reload() {
		this.offers = storage.getItems();		
		offerIds.clear();
		if (offers.size() > 0) {
			for (String id : offers.keySet()) {
				offerIds.add(id);
			}
		}
	}
	
	/**
	 * Untracked ids are ignored. INSTALLED is final, and later calls return silently. NONE may
	 * move only to PENDING, and PENDING may move to anything but PENDING; any other change throws
	 * IllegalStateException. For example, NONE to INSTALLED throws, while PENDING to NONE is
	 * written.
	 */
	public void setState(String offerId, OfferState state) {
		if(offers.containsKey(offerId)){			
			Logger.verboseFormatted(TAG, "setState: packageName=%s, newState=%s", offerId, state);
			String currentStateString = this.preferences.getString(offerId, OfferState.NONE.getLabel());
			OfferState currentState = OfferState.fromLabel(currentStateString);
			
			if(currentState == OfferState.INSTALLED){
				return;
			}
			if(currentState == OfferState.PENDING){
				if(state == OfferState.PENDING){
					throw new IllegalStateException(String.format("Invalid transition from %s to %s", currentState, state));
				}
			}else if(currentState == OfferState.NONE){
				if(state != OfferState.PENDING){
					throw new IllegalStateException(String.format("Invalid transition from %s to %s", currentState, state));
				}
			}
			this.preferences.edit().putString(offerId, state.getLabel()).commit();
		}
	}

	public boolean isTracked(String packageName) {
		return offers.containsKey(packageName);
	}
	
	public OfferState getState(String packageName){
		String currentStateString = this.preferences.getString(packageName, OfferState.NONE.getLabel());
		return OfferState.fromLabel(currentStateString);
	}
	
	/**
	 * Wipes every stored offer state, but only when AppInfo reports a debuggable build.
	 */
	public void clearIfRequested(AppInfo appInfo){
		if(appInfo.isDebuggable()){
			this.preferences.edit().clear().commit();
		}
	}
}
