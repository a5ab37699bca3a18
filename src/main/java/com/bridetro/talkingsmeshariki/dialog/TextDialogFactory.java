package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

/**
 * Builds a progress dialog with a text; the caller shows and dismisses it.
 */
public class TextDialogFactory {

    public static Dialog createDialog(Context context, String text, boolean cancelable) {
        Dialog dialog = new FullscreenDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_text);
        ((TextView) dialog.findViewById(R.id.dialog_text)).setText(text);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
