/*
 * Dialog button handler that dismisses the dialog it is attached to, whichever button was pressed.
 */
package com.bridetro.talkingsmeshariki;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final TalkingSmesharikiActivity activity;
	
	DismissDialogListener(TalkingSmesharikiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
