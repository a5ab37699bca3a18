package com.bridetro.talkingsmeshariki;

import android.view.View;

/**
 * Toggles recording. An inactive toggle starts it. An active one ends it, or shows the paused
 * screen instead if the renderer is paused, and then the toggle is reset.
 */
class ToggleClickListener implements View.OnClickListener {

    final TalkingSmesharikiActivity activity;

    ToggleClickListener(TalkingSmesharikiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.toggleButton.isActive() ) {
            activity.onRecordingStarted();
            activity.toggleButton.setChecked(true);
        } else {
            if (activity.renderer.isPaused()) {
                activity.showPausedScreen();
            } else {
                activity.onRecordingFinished();
            }

            activity.toggleButton.setChecked(false);
            activity.toggleButton.reset();
        }
    }
}
