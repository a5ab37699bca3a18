/*
 * Shows the video gallery's error message as a long toast; it is posted with runOnUiThread when a
 * feed load fails.
 */
package com.bridetro.talkingsmeshariki;

import android.widget.Toast;

class ShowErrorToastRunnable implements Runnable {
	final VideoGalleryActivity activity;

	ShowErrorToastRunnable(VideoGalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(
				activity,
				R.string.video_gallery_error_message,
				Toast.LENGTH_LONG)
				.show();
	}
}
