/*
 * Makes the activity the list's item click listener and attaches its current adapter; posted after
 * each loaded feed.
 */
package com.bridetro.talkingsmeshariki;

class VideoListUpdateRunnable implements Runnable {
	final VideoGalleryActivity activity;

	VideoListUpdateRunnable(VideoGalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listView.setOnItemClickListener(activity);
		activity.listView.setAdapter(activity.adapter);
	}
}
