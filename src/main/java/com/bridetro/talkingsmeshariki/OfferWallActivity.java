/*
 * Shows the offers that are not yet installed in a list and opens an offer's referral link when it
 * is tapped. onCreate loads the offer storage and builds an OfferwallManager over it. Each
 * onResume rebuilds the list, registers an OfferWallReceiver and starts OfferWallService with a
 * check intent; onPause unregisters the receiver, so it runs only while the screen is visible.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.offerwall.OfferItem;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallAdapter;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallStorage;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.List;

/**
 * Shows the offer wall list; a click opens the offer's referral link.
 */
public class OfferWallActivity extends Activity implements AdapterView.OnItemClickListener {
	final static String TAG = OfferWallActivity.class.getSimpleName();

	/**
	 * Loaded once in onCreate and shared with offerLoader, which reads offers from it.
	 */
	OfferwallStorage storage;
	OfferwallManager offerLoader;
	private OfferWallReceiver offerWallObserver;
	private PreferencesHelper preferences;

	final Runnable refreshRunnable = new OfferWallUpdateRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.offerwall_main);

		storage = new OfferwallStorage(this);
		// Loaded before offerLoader is created over this same instance.
		storage.load();

		offerLoader = new OfferwallManager(this, storage);
		preferences = new PreferencesHelper(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// prepare offers
		buildOfferList();

		// listen for offerwall updates
		offerWallObserver = new OfferWallReceiver(this);
		// A new receiver each resume, paired with the unregister in onPause, so two receivers are
		// never registered at once.
		offerWallObserver.register();

		// start the offer wall service
		startService(OfferWallService.createCheckIntent(this));
	}

	@Override
	protected void onPause() {
		if (offerWallObserver != null) {
			offerWallObserver.unregister();
			offerWallObserver = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills the list with the offers.
	 */
	final void buildOfferList() {
		Logger.verbose(TAG, "buildList");

		List<OfferItem> offers = offerLoader.getNonInstalledOffers(getApplicationContext());
		OfferWallAdapter adapter = new OfferWallAdapter(this, offers);

		ListView list = (ListView) findViewById(R.id.offerwall_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The offer comes from the row view's tag rather than the position, so it depends on the
		// adapter setting that tag on every row.
		OfferItem selectedItem = (OfferItem) view.getTag();
		String referalLink = selectedItem.getReferal();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(referalLink));
		// The link is opened as a separate task rather than on top of this activity's back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// If no app can open the link, the failure is logged and the tap has no effect.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Logger.warnThrowable(TAG, "onClick: ", ex);
		}
	}
}
