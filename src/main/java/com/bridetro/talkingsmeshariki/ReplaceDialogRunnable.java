/*
 * Removes the activity's managed dialog 1 and then shows dialog 10, in that order.
 */
package com.bridetro.talkingsmeshariki;

class ReplaceDialogRunnable implements Runnable
{
    final TalkingSmesharikiActivity activity;

    ReplaceDialogRunnable(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(1);
        activity.showDialog(10);
    }
}
