/*
 * Click listener that dismisses the fullscreen dialog it was built with, whichever view was
 * clicked.
 */
package com.bridetro.talkingsmeshariki.view;

import android.view.View;

import com.bridetro.talkingsmeshariki.dialog.FullscreenDialog;

final class DismissDialogListener implements View.OnClickListener {
    final FullscreenDialog d;
    DismissDialogListener(FullscreenDialog d) { this.d = d; }
    
    @Override
    public void onClick(View v) { d.dismiss(); }
}
