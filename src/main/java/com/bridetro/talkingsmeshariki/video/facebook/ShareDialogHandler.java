/*
 * Shares a video by opening the YouTube upload dialog with the file path and the uploader,
 * analytics tracker and refill manager this handler was built with. Because the dialog is
 * non-cancelable, the back key and taps outside it do not close it.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.app.Dialog;

import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.view.YouTubeUploadDialog;
import com.bridetro.youtube.VideoUploader;

public class ShareDialogHandler extends VideoShareHandler {

    private VideoUploader uploader;
    private AnalyticsTracker statistics;
    private RefillManager coins;

    public ShareDialogHandler(VideoUploader uploader, AnalyticsTracker statistics, RefillManager coins) {
        this.uploader = uploader;
        this.statistics = statistics;
        this.coins = coins;
    }

    @Override
    public void upload(final String fileName, Activity activity) {
        Dialog dlg = new YouTubeUploadDialog(activity, fileName, uploader, statistics, coins);
        dlg.setCancelable(false);
        dlg.show();
    }
}
