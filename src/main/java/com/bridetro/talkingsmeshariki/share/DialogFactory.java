/*
 * Builds the fullscreen translucent text-input dialog shown before sharing, with the sharer's
 * label as the prompt. On click, the submit button passes the field's text to
 * InputListener.onSubmit and the close button calls onCancel; both then dismiss the dialog.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.FullscreenDialog;

public class DialogFactory {

	public static final Dialog createInputDialog(Context context, String shareLabel, InputListener listener) {
		Dialog dialog = new FullscreenDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.dialog_feedback);
		TextView text = (TextView) dialog.findViewById(R.id.prompt);
		text.setText(shareLabel);
		EditText input = (EditText) dialog.findViewById(R.id.feedback_input);
		Button submit = (Button) dialog.findViewById(R.id.feedback_submit);
		ImageButton cancel = (ImageButton) dialog.findViewById(R.id.btn_close);
		cancel.setOnClickListener(new CancelClickListener(listener, dialog));
		submit.setOnClickListener(new SubmitClickListener(listener, input, dialog));
		// The dialog is returned unshown; the caller must call show().
		return dialog;
	}
}
