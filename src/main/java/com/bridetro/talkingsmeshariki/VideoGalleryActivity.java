/*
 * Shows video feeds in tabs and keeps each loaded feed in videosByType, so returning to a tab
 * redraws it without another load. A tab click sets currentType, restyles the tabs and calls
 * loadVideos. That either shows the stored list, or shows a progress view and asks ImageCache to
 * load the feed with this activity as listener; onFeedLoaded then stores the result and fills the
 * list only for the current tab. The adapter is attached through VideoListRunnable or
 * VideoListUpdateRunnable. Tapping an item opens the video, and on return the adapter is given
 * that position.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.video.VideoListAdapter;
import com.bridetro.youtube.feed.FeedListener;
import com.bridetro.youtube.feed.FeedType;
import com.bridetro.youtube.feed.ImageCache;
import com.bridetro.youtube.feed.VideoItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideoGalleryActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, FeedListener {

	private static final String TAG = VideoGalleryActivity.class
			.getSimpleName();

	/**
	 * Package-private, like adapter, so the list runnables can attach the adapter to it.
	 */
	ListView listView;

	private PreferencesHelper preferences;

	private ImageCache videoCache;

	/**
	 * Loaded videos per feed type; a missing key means the feed has not been loaded, which makes
	 * loadVideos start a load.
	 */
	private HashMap<FeedType, List<VideoItem>> videosByType;

	/**
	 * The tab last chosen; onFeedLoaded compares against it so that feeds for other tabs are
	 * stored but not shown.
	 */
	private FeedType currentType = FeedType.TOP;

	/**
	 * Created by the first list shown and afterwards only given new items, so one adapter serves
	 * every tab.
	 */
	VideoListAdapter adapter;

	private AnalyticsTracker statistics;

	/**
	 * Position of the last tapped item, -1 until one is tapped; onActivityResult skips the adapter
	 * update while it is -1.
	 */
	private int selectedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.verbose(TAG, "onCreate");

		setContentView(R.layout.video_gallery);

		preferences = new PreferencesHelper(this);
		statistics = AnalyticsTracker.getInstance(getApplication());

		listView = (ListView) findViewById(R.id.video_gallery_list);

		// The cache lives in a youtube subfolder of the external cache directory and is purged in
		// onDestroy.
		File externalCacheDir = new File(getApplicationContext()
				.getExternalCacheDir(), "youtube");
		videoCache = new ImageCache(externalCacheDir);

		videosByType = new HashMap<FeedType, List<VideoItem>>();

		bindButtons();
		// Start on the TOP tab, matching currentType's initial value.
		highlightTab(FeedType.TOP.getLabel());
		loadVideos(FeedType.TOP);
	}

	@Override
	protected void onDestroy() {
		// Purges the video cache, and releases the adapter only if one was ever created.
		videoCache.purge();

		if (adapter != null) {
			adapter.release();
		}

		super.onDestroy();
	}

	private void loadVideos(FeedType type) {
		View progressLayout = findViewById(R.id.video_gallery_progress_layout);

		// For FAVORITES the cache returns the list directly, replacing any earlier copy before the
		// lookup below; a null result returns at once, with no visibility change.
		if (type.equals(FeedType.FAVORITES)) {
			List<VideoItem> cachedFavorites = videoCache.loadFeed(
					type,
					this,
					getResources().getStringArray(
							R.array.video_gallery_youtube_favorite_videos));

			if (cachedFavorites == null) {
				return;
			} else {
				videosByType.put(type, cachedFavorites);
			}
		}

		List<VideoItem> videos = videosByType.get(type);
		// No list yet: show the progress view, hide the list and request the feed. The return
		// value is ignored, so the list is filled when onFeedLoaded receives it; the
		// favorite-videos array is passed for every type.
		if (videos == null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

			videoCache.loadFeed(
					type,
					this,
					getResources().getStringArray(
							R.array.video_gallery_youtube_favorite_videos));
		} else {
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Reuse the one adapter across tabs by swapping its items.
			if (adapter == null) {
				adapter = new VideoListAdapter(videos, getApplicationContext(),
						videoCache, this);
			} else {
				adapter.setItems(videos);
			}

			runOnUiThread(new VideoListRunnable(this));
		}
	}

	private void bindButtons() {
		ViewGroup buttonsLayout = (ViewGroup) findViewById(R.id.video_gallery_buttons_layout);

		// Every Button child acts as a tab routed to onClick; other child views get no listener
		// here.
		for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
			View view = buttonsLayout.getChildAt(i);

			if (view instanceof Button) {
				Button button = (Button) view;
				button.setOnClickListener(this);
			} else if (view instanceof ImageButton) {
			}
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.video_gallery_back_btn);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_gallery_back_btn) {
			finish();
		} else if (v.getId() == R.id.video_gallery_remove_favorite_btn) {
			// The add and remove buttons carry their VideoItem as the view tag.
			VideoItem video = (VideoItem) v.getTag();

			videoCache.removeFavorite(video);

			// FAVORITES is re-read from the cache whenever its tab loads, so this only keeps an
			// already loaded in-memory copy in step.
			List<VideoItem> favorites = videosByType.get(FeedType.FAVORITES);
			if (favorites != null) {
				favorites.remove(video);
			}

			adapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.video_gallery_add_favorite_btn) {
			VideoItem video = (VideoItem) v.getTag();

			videoCache.addFavorite(video);

			List<VideoItem> favorites = videosByType.get(FeedType.FAVORITES);
			if (favorites != null) {
				// contains relies on VideoItem equality, so a video already listed is not added
				// twice.
				if (!favorites.contains(video)) {
					favorites.add(video);
				}
			}

			adapter.notifyDataSetChanged();
		} else {
			// Any other clicked view is a tab whose tag is its feed label.
			String tabLabel = (String) v.getTag();
			FeedType type = FeedType.fromLabel(tabLabel);

			switch (type) {
			case TOP:
				statistics.trackView("Video Gallery TOP");
				break;
			case NEW:
				statistics.trackView("Video Gallery NEW");
				break;
			case FAVORITES:
				statistics.trackView("Video Gallery Best");
				break;
			}

			// Set before loadVideos so that a feed later arriving in onFeedLoaded is recognised as
			// the current tab.
			this.currentType = type;

			highlightTab(tabLabel);
			loadVideos(type);
		}
	}

	private void highlightTab(String tabLabel) {
		ViewGroup buttonsLayout = (ViewGroup) findViewById(R.id.video_gallery_buttons_layout);

		for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
			View view = buttonsLayout.getChildAt(i);

			if (view instanceof Button) {
				Button button = (Button) view;

				// Every tab Button needs a non-null tag here. The chosen tab gets 17 sp white text
				// with a shadow; the others get 13 sp and a zero-radius shadow, which removes it.
				if (view.getTag().equals(tabLabel)) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
					button.setTextColor(Color.WHITE);
					button.setShadowLayer(2, 3, 3, getResources().getColor(R.color.black));
				} else {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					button.setTextColor(0xD5F3FDFF);
					button.setShadowLayer(0, 0, 0, getResources().getColor(R.color.black));
				}
			}
		}
	}

	@Override
	public void onFeedLoaded(List<VideoItem> videos, FeedType type) {
		// Stored even for a tab no longer shown, so switching back to it needs no new load.
		videosByType.put(type, videos);

		// If the user opens NEW and switches to TOP before NEW arrives, NEW is kept in the map,
		// but the list keeps showing TOP.
		if (type == currentType) {
			View progressLayout = findViewById(R.id.video_gallery_progress_layout);
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new VideoListAdapter(videos, getApplicationContext(),
						videoCache, this);
			} else {
				adapter.setItems(videos);
			}

			runOnUiThread(new VideoListUpdateRunnable(this));
		}

	}

	@Override
	public void onFeedStateChanged(FeedType type) {
		// Treated as a load failure: it is logged and the error toast is posted to the UI thread.
		Logger.warnFormatted(TAG, "Error getting videos for type=%s", type);
		runOnUiThread(new ShowErrorToastRunnable(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VideoItem item = (VideoItem) adapter.getItem(position);

		this.selectedPosition = position;

		// Prefer the YouTube app; when it cannot be resolved, fall back to a generic ACTION_VIEW
		// of the video URL. Both use request code 33, so onActivityResult handles either.
		Intent intent = buildYoutubeIntent(item);
		if (intent == null) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse(item.getVideoUrl())), 33);
		} else {
			startActivityForResult(intent, 33);
		}
	}

	private Intent buildYoutubeIntent(VideoItem item) {
		String videoId = item.getId();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("vnd.youtube:" + videoId));
		// Explicit package and class names let the intent match only that watch activity; an empty
		// result from queryIntentActivities means it cannot be started, and null is returned.
		intent.setClassName("com.google.android.youtube",
				"com.google.android.youtube.WatchActivity");

		boolean intentResolved = !getApplication().getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES)
				.isEmpty();

		return intentResolved ? intent : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.verboseFormatted(TAG, "onActivityResult: %d", requestCode);

		if (requestCode == 33) {
			// On return from a video, the tapped position goes to the adapter and the list is
			// redrawn; nothing happens without an adapter or a tapped item.
			if (adapter != null && this.selectedPosition != -1) {
				adapter.setSelectedPosition(this.selectedPosition);
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
