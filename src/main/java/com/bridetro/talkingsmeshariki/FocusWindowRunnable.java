/*
 * Logs that the window has focus and sets the fullscreen flag on the activity window; the mask
 * equals the flag, so no other window flag changes.
 */
package com.bridetro.talkingsmeshariki;

import android.view.WindowManager;

import com.bridetro.talkingsmeshariki.utils.Logger;

class FocusWindowRunnable implements Runnable
{
    final TalkingSmesharikiActivity activity;

    FocusWindowRunnable(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Logger.debug(TalkingSmesharikiActivity.LOG_TAG, " Window has focus");
        // FLAG_FULLSCREEN hides the status bar.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
