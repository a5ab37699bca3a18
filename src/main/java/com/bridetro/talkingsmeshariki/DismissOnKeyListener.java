/*
 * Dismisses the dialog on any key event and returns true, so the key is consumed and never handled
 * elsewhere.
 */
package com.bridetro.talkingsmeshariki;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DismissOnKeyListener
        implements DialogInterface.OnKeyListener
{
    final TalkingSmesharikiActivity activity;

    DismissOnKeyListener(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        dialog.dismiss();
        return true;
    }
}
