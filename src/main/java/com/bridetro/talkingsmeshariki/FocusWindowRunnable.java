package com.bridetro.talkingsmeshariki;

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
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, which hides the status bar.
        activity.getWindow().setFlags(1024, 1024);
    }
}
