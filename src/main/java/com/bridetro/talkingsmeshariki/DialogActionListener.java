/*
 * Maps the five options and the close action of a choice dialog to actions on the activity. The
 * first four options each build a new handler and pass it to the activity's runWithVideo. The
 * fifth replays the recorded video fragments in the renderer, with PauseActionCallback restoring
 * the paused screen afterwards. Close discards the fragment list, the video file and the WAV files
 * written by the scene.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Dialog;
import android.view.View;

import com.bridetro.talkingsmeshariki.animation.Completable;
import com.bridetro.talkingsmeshariki.dialog.ChoiceDialogListener;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.FileUtils;
import com.bridetro.talkingsmeshariki.video.facebook.FacebookUploader;
import com.bridetro.talkingsmeshariki.video.facebook.WatchVideoHandler;
import com.bridetro.talkingsmeshariki.video.facebook.ShareDialogHandler;
import com.bridetro.talkingsmeshariki.video.facebook.SilentVideoShareHandler;

class DialogActionListener implements ChoiceDialogListener
{
    final TalkingSmesharikiActivity activity;
    DialogActionListener(TalkingSmesharikiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFirstOptionSelected(Dialog dialog)
    {
        // A new handler is built on every click, so no handler state carries over between choices.
        activity.runWithVideo(new WatchVideoHandler());
    }

    @Override
    public void onSecondOptionSelected(Dialog dialog)
    {
        activity.runWithVideo(new SilentVideoShareHandler());
    }

    @Override
    public void onThirdOptionSelected(Dialog dialog)
    {
        // The share handler receives the activity's youtubeUploader, the analytics tracker and the
        // coins manager as they are at the moment of the click.
        activity.runWithVideo(new ShareDialogHandler(activity.youtubeUploader, AnalyticsTracker.getInstance(activity.getApplicationContext()), activity.coinsManager));
    }

    @Override
    public void onFourthOptionSelected(Dialog dialog)
    {
        activity.runWithVideo(new FacebookUploader(AnalyticsTracker.getInstance(activity.getApplicationContext()), activity.getApplicationContext()));
    }

    @Override
    public void onFifthOptionSelected(Dialog dialog)
    {
        // When the replay completes, the callback shows the paused screen and unchecks the toggle
        // that is checked below.
        Completable runnable = new PauseActionCallback(this);
        activity.renderer.replay(activity.videoFragments, runnable);
        // The controls and background stay invisible during the replay; the dialog is dismissed
        // only after all of this is set up.
        activity.findViewById(R.id.controlButtons).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.background_frame).setVisibility(View.INVISIBLE);
        activity.toggleButton.setChecked(true);
        dialog.dismiss();
    }

    @Override
    public void onCloseSelected(Dialog dialog)
    {
        // videoFragments can be null, and clearing is skipped then.
        if(activity.videoFragments != null)
            activity.videoFragments.clear();
        dialog.dismiss();
        FileUtils.deleteFile(activity.videoPath);
        // videoPath is nulled after its file is deleted, so later code finds no video to use.
        activity.videoPath = null;
        activity.scene.getWavWriter().deleteWavFiles();
    }
}
