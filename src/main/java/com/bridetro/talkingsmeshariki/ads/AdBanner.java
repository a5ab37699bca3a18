/*
 * Adds a standard-size banner ad to the activity's banner container and requests an ad as soon as
 * it is constructed. scheduleRefresh posts an AdRefreshTask four seconds later, which reloads and
 * shows the banner unless the purchase flag is set. hideAd cancels that pending post and hides the
 * container. Clicks on the banner reach the supplied Handler.Callback as an empty Message.
 */
package com.bridetro.talkingsmeshariki.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bridetro.talkingsmeshariki.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdBanner implements View.OnClickListener, AdListener {
	private static final String TAG = AdBanner.class.getSimpleName();

	final ViewGroup bannerContainer;
	final AdView adView;
	private final Activity activity;
	private final Handler.Callback callback;
	private final Runnable refreshTask = new AdRefreshTask(this);
	private Handler handler;
	SharedPreferences preferences;

	public AdBanner(Activity activity, Handler.Callback callback, SharedPreferences preferences) {
		this.activity = activity;
		this.callback = callback;
		this.bannerContainer = (ViewGroup) activity.findViewById(R.id.banner_container);
		adView = new AdView(activity, AdSize.BANNER, activity.getString(R.string.admob_publisher_id));
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerContainer.addView(adView);
		adView.setAdListener(this);
		adView.setOnClickListener(this);
		adView.loadAd(new AdRequest());
		// new Handler() binds to the looper of the constructing thread, so the refresh task later
		// runs on that same thread.
		handler = new Handler();
		this.preferences = preferences;
	}

	public void destroyAd() {
		if (adView != null) {
			adView.destroy();
		}
	}

	public void hideAd() {
		// Removing the pending task first stops a queued refresh from making the container visible
		// again after it was hidden.
		handler.removeCallbacks(refreshTask);
		try {
			adView.stopLoading();
			bannerContainer.setVisibility(View.GONE);
		} catch (Throwable e) {
			// поглощаем, чтоб не упасть
		}

	}

	public void scheduleRefresh() {
		// Each call queues one run; the task does not repost itself, so repeated refreshes need
		// repeated calls.
		handler.postDelayed(refreshTask, 1000 * 4);
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onClick(View view) {
		// Message.obtain() carries no what code or data, so the callback can only learn that a
		// click happened.
		callback.handleMessage(Message.obtain());
	}

}
