/*
 * Makes the preview wrapper, the control buttons and the back button visible, without the
 * back-stack, sequencer or keep-alive handling that ControlsVisibilityRunnable applies.
 */
package com.bridetro.talkingsmeshariki;

import android.view.View;

import com.bridetro.talkingsmeshariki.utils.Logger;

class ShowViewsRunnable implements Runnable
{
    final TalkingSmesharikiActivity activity;

    ShowViewsRunnable(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        View previewWrapper = activity.findViewById(R.id.previewWrapper);
        View controlButtons = activity.findViewById(R.id.controlButtons);
        // A failure on the preview is only logged, so the buttons are still shown.
        try {
            previewWrapper.setVisibility(View.VISIBLE);
        }
        catch (Throwable e) {
            Logger.warnThrowable(TalkingSmesharikiActivity.LOG_TAG, "onWindowFocusChanged::Runnable::run: ", e);
        }

        controlButtons.setVisibility(View.VISIBLE);
        this.activity.backButton.setVisibility(View.VISIBLE);
    }
}
