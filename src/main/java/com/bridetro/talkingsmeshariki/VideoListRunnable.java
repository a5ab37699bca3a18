/*
 * Makes the activity the list's item click listener and attaches its current adapter; posted
 * through runOnUiThread.
 */
package com.bridetro.talkingsmeshariki;

class VideoListRunnable implements Runnable {
	final VideoGalleryActivity activity;

	VideoListRunnable(VideoGalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listView.setOnItemClickListener(activity);
		activity.listView.setAdapter(activity.adapter);
	}
}
