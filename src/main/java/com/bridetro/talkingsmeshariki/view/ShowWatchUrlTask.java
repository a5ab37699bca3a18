package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows managed dialog 11 and passes the watch URL under "key_watch_url". The URL may be null.
 * The dialog of an earlier upload is removed first, so dialog 11 is built for this URL.
 */
final class ShowWatchUrlTask implements Runnable {
    private String watchUrl;
    private Activity activity;

    public ShowWatchUrlTask(Activity activity, String url) {
        this.activity = activity;
        this.watchUrl = url;
    }
    
    @Override
    public void run() {
        final Bundle bundle = new Bundle();
        bundle.putString("key_watch_url", watchUrl);
        activity.removeDialog(11);
        activity.showDialog(11, bundle);
    }
}
