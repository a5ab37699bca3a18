/*
 * Hides the preview wrapper, the control buttons and the back button with GONE, so they take no
 * layout space. Unlike ControlsVisibilityRunnable, it ignores the back stack and the keep-alive
 * task.
 */
package com.bridetro.talkingsmeshariki;

import android.view.View;

import com.bridetro.talkingsmeshariki.utils.Logger;

class HideViewsRunnable implements Runnable
{
    final TalkingSmesharikiActivity activity;

    HideViewsRunnable(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        View previewWrapper = activity.findViewById(R.id.previewWrapper);
        View controlButtons = activity.findViewById(R.id.controlButtons);
        // A failure on the preview is only logged, so the buttons are hidden anyway.
        try {
            previewWrapper.setVisibility(View.GONE);
        }
        catch (Throwable e) {
            Logger.warnThrowable(TalkingSmesharikiActivity.LOG_TAG, "onWindowFocusChanged::Runnable::run: ", e);
        }

        controlButtons.setVisibility(View.GONE);
        this.activity.backButton.setVisibility(View.GONE);
    }
}
