package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;

/**
 * Receives the choice made in the dialog built by ChoiceDialogFactory, with that dialog.
 */
public interface ChoiceDialogListener {

    void onFirstOptionSelected(Dialog dialog);

    void onSecondOptionSelected(Dialog dialog);

    void onThirdOptionSelected(Dialog dialog);

    void onFourthOptionSelected(Dialog dialog);

    void onFifthOptionSelected(Dialog dialog);

    void onCloseSelected(Dialog dialog);
}
