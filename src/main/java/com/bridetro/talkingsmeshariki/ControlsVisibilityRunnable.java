/*
 * Shows or hides the preview wrapper, the control buttons and the back button together, and
 * schedules or cancels the activity's keep-alive task to match. Nothing changes while the fragment
 * back stack holds any entry.
 */
package com.bridetro.talkingsmeshariki;

import android.view.View;

import com.bridetro.talkingsmeshariki.utils.Logger;

class ControlsVisibilityRunnable implements Runnable
{
    final TalkingSmesharikiActivity activity;
    final boolean visible;

    ControlsVisibilityRunnable(TalkingSmesharikiActivity activity, boolean visible)
    {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run() {
        // With any back-stack entry present, all visibility and the keep-alive task are left
        // untouched.
        if (this.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }

        View previewWrapper = this.activity.findViewById(R.id.previewWrapper);
        View controlButtons = this.activity.findViewById(R.id.controlButtons);
        // A failure on the preview is only logged, so the buttons are still updated.
        try {
            previewWrapper.setVisibility(this.visible ? View.VISIBLE : View.GONE);
        }
        catch (Throwable e) {
            Logger.warnThrowable(TalkingSmesharikiActivity.LOG_TAG, "onWindowFocusChanged::Runnable::run: ", e);
        }
        this.activity.menuController.refreshIcons();
        // Both buttons appear only when visible is set and the renderer has no sequencer; in every
        // other case they are GONE.
        if ((this.visible) && (!this.activity.renderer.hasSequencer()))
            controlButtons.setVisibility(View.VISIBLE);
        else {
            controlButtons.setVisibility(View.GONE);
        }
        if ((this.visible) && (!this.activity.renderer.hasSequencer()))
            this.activity.backButton.setVisibility(View.VISIBLE);
        else
            this.activity.backButton.setVisibility(View.GONE);
        // Showing posts the keep-alive task 4000 ms later; hiding removes any pending post of it.
        if (this.visible)
            this.activity.uiHandler.postDelayed(this.activity.keepAliveTask, 4000L);
        else
            this.activity.uiHandler.removeCallbacks(this.activity.keepAliveTask);
    }
}
