/*
 * Click handler for the magazine dialog that passes its extras on to OpenMagazineRunnable. Because
 * the runnable is posted to uiHandler, showCategories runs in a later message, after this onClick
 * has returned.
 */
package com.bridetro.talkingsmeshariki;

import android.os.Bundle;
import android.view.View;

final class MagazineDialogClickListener implements View.OnClickListener {
	final TalkingSmesharikiActivity activity;
	private final Bundle extras;

	public MagazineDialogClickListener(TalkingSmesharikiActivity activity, final Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	@Override
	public void onClick(View view) {
		// close the magazine dialog, then open the categories with the same extras
		activity.removeDialog(17);
		OpenMagazineRunnable openMagazine = new OpenMagazineRunnable(activity, extras);
		activity.uiHandler.post(openMagazine);
	}
}
