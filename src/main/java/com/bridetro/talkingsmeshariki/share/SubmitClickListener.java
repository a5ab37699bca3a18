/*
 * Submit-button handler for the input dialog: passes the field's current text to
 * InputListener.onSubmit, which starts the sharer's login in ShareController, then dismisses the
 * dialog.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

final class SubmitClickListener implements View.OnClickListener {
	final InputListener listener;
	final EditText input;
	final Dialog dialog;

	SubmitClickListener(InputListener listener, EditText input, Dialog dialog) {
		this.listener = listener;
		this.input = input;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		listener.onSubmit(input.getText().toString());
		dialog.dismiss();
	}
}
