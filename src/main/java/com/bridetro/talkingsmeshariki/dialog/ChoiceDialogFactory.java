package com.bridetro.talkingsmeshariki.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;

/**
 * Builds the dialog shown after a recording: five options and a close button, each handed to the
 * listener. The dialog is not dismissed here; the listener decides.
 */
public class ChoiceDialogFactory {

    public static Dialog createChoiceDialog(Activity activity, final ChoiceDialogListener listener) {
        final Dialog dialog = new FullscreenDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_choice);
        // Only the close button ends the dialog, so the recording is always kept or discarded.
        dialog.setCancelable(false);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.choice_first) {
                    listener.onFirstOptionSelected(dialog);
                } else if (id == R.id.choice_second) {
                    listener.onSecondOptionSelected(dialog);
                } else if (id == R.id.choice_third) {
                    listener.onThirdOptionSelected(dialog);
                } else if (id == R.id.choice_fourth) {
                    listener.onFourthOptionSelected(dialog);
                } else if (id == R.id.choice_fifth) {
                    listener.onFifthOptionSelected(dialog);
                } else if (id == R.id.choice_close) {
                    listener.onCloseSelected(dialog);
                }
            }
        };
        dialog.findViewById(R.id.choice_first).setOnClickListener(clickListener);
        dialog.findViewById(R.id.choice_second).setOnClickListener(clickListener);
        dialog.findViewById(R.id.choice_third).setOnClickListener(clickListener);
        dialog.findViewById(R.id.choice_fourth).setOnClickListener(clickListener);
        dialog.findViewById(R.id.choice_fifth).setOnClickListener(clickListener);
        dialog.findViewById(R.id.choice_close).setOnClickListener(clickListener);
        return dialog;
    }
}
