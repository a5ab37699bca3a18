/*
 * Click listener that removes managed dialog 15 from the activity, so the next show of that id
 * rebuilds it.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.view.View;

final class RemoveDialogListener implements View.OnClickListener {
    final Activity activity;
    
    RemoveDialogListener(Activity activity) { this.activity = activity; }
    
    @Override
    public void onClick(View v) {
        activity.removeDialog(15);
    }
}
