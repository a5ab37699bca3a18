/*
 * Completion callback for a replay started from the dialog: shows the activity's paused screen and
 * unchecks the toggle button.
 */
package com.bridetro.talkingsmeshariki;

import com.bridetro.talkingsmeshariki.animation.Completable;

class PauseActionCallback implements Completable
{
    final DialogActionListener owner;

    PauseActionCallback(DialogActionListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void complete()
    {
        owner.activity.showPausedScreen();
        owner.activity.toggleButton.setChecked(false);
    }
}
