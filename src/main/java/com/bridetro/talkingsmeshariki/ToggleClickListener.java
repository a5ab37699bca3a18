package com.bridetro.talkingsmeshariki;

import android.view.View;

/**
 * Toggles recording. An inactive toggle starts it. An active one ends it, or shows the paused
 * screen instead while a replay runs, and then the toggle is reset.
 */
class ToggleClickListener implements View.OnClickListener {

    final TalkingSmesharikiActivity activity;

    ToggleClickListener(TalkingSmesharikiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.toggleButton.isChecked() ) {
            activity.onRecordingStarted();
            activity.toggleButton.setChecked(true);
        } else {
            if (activity.renderer.hasSequencer()) {
                activity.showPausedScreen();
            } else {
                activity.onRecordingFinished();
            }

            activity.toggleButton.setChecked(false);
            activity.toggleButton.stopBlinking();
        }
    }
}
