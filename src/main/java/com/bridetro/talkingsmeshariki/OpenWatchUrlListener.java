/*
 * Hands the watch URL to the system as a view intent, so whichever app handles that link opens the
 * video, and then closes the dialog that owns this button.
 */
package com.bridetro.talkingsmeshariki;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the uploaded video's watch page, then closes the dialog.
 */
class OpenWatchUrlListener implements DialogInterface.OnClickListener {
	final TalkingSmesharikiActivity activity;
	private final String watchUrl;

	OpenWatchUrlListener(TalkingSmesharikiActivity activity, String watchUrl) {
		this.activity = activity;
		this.watchUrl = watchUrl;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(watchUrl)));
		dialog.dismiss();
	}
}
