/*
 * Relays recording-limit events to the activity: reaching the frame limit makes the toggle button
 * blink, and reaching the extended limit finishes recording, unchecks the button and stops the
 * blinking.
 */
package com.bridetro.talkingsmeshariki;

import com.bridetro.recording.FrameLimitListener;

class ActivityCallbackAdapter extends FrameLimitListener
{
    final TalkingSmesharikiActivity activity;

    ActivityCallbackAdapter(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFrameLimitReached()
    {
        activity.toggleButton.startBlinking();
    }

    @Override
    public void onExtendedLimitReached()
    {
        activity.onRecordingFinished();
        activity.toggleButton.setChecked(false);
        activity.toggleButton.stopBlinking();
    }
}
