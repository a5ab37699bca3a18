package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.app.Dialog;

import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.view.YouTubeUploadDialog;
import com.bridetro.youtube.VideoUploader;

public class ShareDialogHandler extends VideoShareHandler {

    private VideoUploader adapter;
    private AnalyticsTracker statistics;
    private RefillManager coins;

    public ShareDialogHandler(VideoUploader mYoutubeUploader, AnalyticsTracker statistics, RefillManager coins) {
        this.adapter = mYoutubeUploader;
        this.statistics = statistics;
        this.coins = coins;
    }

    /**
     * fileName is the gallery path passed in by share. The dialog is non-cancelable, so it closes
     * only through its own controls.
     */
    @Override
    public void upload(final String fileName, Activity activity) {
        Dialog dlg = new YouTubeUploadDialog(activity, fileName, adapter, statistics, coins);
        dlg.setCancelable(false);
        dlg.show();
    }
}
