/*
 * Close-button handler for the input dialog: tells the InputListener the input was cancelled, then
 * dismisses the dialog.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final InputListener listener;
	final Dialog dialog;

	CancelClickListener(InputListener listener, Dialog dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		listener.onCancel();
		dialog.dismiss();
	}
}
