/*
 * Reloads the banner and shows its container once per run, unless the stored purchase flag marks
 * the app as paid.
 */
package com.bridetro.talkingsmeshariki.ads;

import android.view.View;

import com.google.ads.AdRequest;

class AdRefreshTask implements Runnable {
	final AdBanner banner;

	AdRefreshTask(final AdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		try {
			// A missing "key_purchase_done" entry defaults to true, so no ad is reloaded until the
			// flag has been written as false.
			boolean isPaid = banner.preferences.getBoolean("key_purchase_done", true);
			if (!isPaid) {
				banner.adView.loadAd(new AdRequest());
				banner.bannerContainer.setVisibility(View.VISIBLE);
			}
		} catch (Throwable e) {
			// поглощаем, чтоб не упасть
		}
	}
}
