/*
 * Runs one share from target selection to stored result. shareTo opens the store page directly for
 * MARKET, or creates a Facebook or VK sharer and shows the input dialog. onSubmit keeps the typed
 * text and starts the sharer's login, and onAuthorized hands that text to a ShareTask that posts
 * it and saves the result. Cancel, error and the end of ShareTask all call reset, which drops the
 * sharer, activity and tracker.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bridetro.network.NetworkUtil;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class ShareController implements ShareListener, InputListener {
	private static final String TAG = ShareController.class.getSimpleName();

	Activity activity;
	Sharer sharer;
	String pendingTarget;
	ShareTarget selectedTarget;
	private String pendingMessage;
	FeedbackStore store;
	AnalyticsTracker statistics;

	public ShareController(Activity activity, AnalyticsTracker statistics) {
		this.activity = activity;
		this.store = new FeedbackStore(activity.getApplicationContext());
		this.statistics = statistics;
	}

	public void shareTo(String text, ShareTarget which) {
		switch (which) {
			case FACEBOOK:
				// The message starts as null; FacebookSharer.share replaces it with the text typed
				// in the dialog.
				sharer = new FacebookSharer(null, activity);
				break;
			case VK:
				sharer = new VkontakteSharer(activity.getPackageName());
				break;
			case MARKET:
				openMarket(text);
				break;
			default:
				break;
		}
		if (which == ShareTarget.FACEBOOK || which == ShareTarget.VK) {
			// The text becomes the FeedbackStore key that ShareTask writes on success. MARKET never
			// opens the dialog.
			pendingTarget = text;
			selectedTarget = which;
			DialogFactory.createInputDialog(activity, sharer.getLabel(activity), this).show();
		}
	}

	@Override
	public void onAuthorized() {
		Logger.verbose(TAG, "onAuthorizeComplete");
		// The post runs on a background thread through ShareTask.
		startShareTask(pendingMessage);
	}

	@Override
	public void onCancelled() {
		Logger.verbose(TAG, "onAuthorizeCancel");
		reset();
	}

	@Override
	public void onError() {
		Logger.verbose(TAG, "onAuthorizeError");
		// The toast appears only when the failure happens with no network available; other errors
		// close silently.
		if (activity != null && !NetworkUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, R.string.error_network_problems, Toast.LENGTH_LONG).show();
		}
		reset();
	}

	final void reset() {
		// The sharer is logged out before the references are dropped. ShareTask reads the
		// controller fields it needs before calling this.
		sharer.logout(activity);
		sharer = null;
		activity = null;
		statistics = null;
	}

	@Override
	public void onSubmit(String text) {
		pendingMessage = text;
		sharer.login(activity, this);
	}

	@Override
	public void onCancel() {
		Logger.verbose(TAG, "onCancel");
		reset();
	}

	private void startShareTask(String message) {
		new ShareTask(this).execute(message);
	}

	private void openMarket(String pendingTarget) {
		String address = String.format("market://details?id=%s", activity.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
			// The store entry and analytics event are recorded only after the store activity
			// started; if no app handles the market URI, nothing is saved.
			store.save(pendingTarget, ShareTarget.MARKET.getLabel());
			statistics.trackBuySuccess(ShareTarget.MARKET.getLabel());
		} catch (ActivityNotFoundException e) {
			Logger.warnFormatted(TAG, "unable to start ativity %s", intent.toString());
		}
	}

	public FeedbackStore getStore() {
		return store;
	}
}
