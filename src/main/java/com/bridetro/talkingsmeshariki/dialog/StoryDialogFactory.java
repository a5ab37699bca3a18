package com.bridetro.talkingsmeshariki.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

/**
 * Builds the magazine story dialog (managed dialog 17) for a push: the push's "story" extra, or
 * the fixed story for a push without one. The open button goes to the listener; the close button
 * removes the dialog, so the next push builds it anew.
 */
public class StoryDialogFactory {

    private static final int DIALOG_ID = 17;

    public static Dialog createStoryDialog(final Activity activity, Bundle extras, View.OnClickListener openListener) {
        Dialog dialog = new FullscreenDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_story);
        dialog.setCancelable(false);
        String story = extras.getString("story");
        if (story != null) {
            ((TextView) dialog.findViewById(R.id.story_text)).setText(story);
        }
        dialog.findViewById(R.id.story_open).setOnClickListener(openListener);
        dialog.findViewById(R.id.story_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeDialog(DIALOG_ID);
            }
        });
        return dialog;
    }
}
