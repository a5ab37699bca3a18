/*
 * Connects a GenerateVideoTask to a progress dialog and passes the task's outcome on to a
 * GenerateVideoListener. The constructor registers this object as the task's listener, replacing
 * any earlier one. getDialog builds the dialog and stores its progress bar, and start runs the
 * task. getDialog has to run before start, since onProgress writes to the bar it stores.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.FullscreenDialog;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.video.facebook.VideoShareHandler;

public class GenerateVideoController implements GenerateVideoTask.GenerateVideoTaskListener {
    private static final String TAG = GenerateVideoController.class.getSimpleName();
    final GenerateVideoTask mTask;
    private final GenerateVideoListener mListener;
    private ProgressBar mProgressBar;

    public interface GenerateVideoListener {
        void onGenerateVideoDone(VideoShareHandler share);
        void onGenerateVideoAbort(VideoShareHandler share);
        void onGenerateVideoCancel(VideoShareHandler share);
    }

    public GenerateVideoController(GenerateVideoTask task, GenerateVideoListener listener) {
        mTask = task;
        mListener = listener;
        mTask.setGenerateVideoTaskListener(this);
    }

    public Dialog getDialog(Context context) {
        Dialog dialog = new FullscreenDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.video_generate);
        // Back does not dismiss the dialog. The close button cancels the task without interrupting
        // it, so the outcome arrives through onCancel once the background work returns.
        dialog.setCancelable(false);
        ImageButton closeButton = (ImageButton)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTask.cancel(false);
            }
        });
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        return dialog;
    }

    public void start() {
        // An AsyncTask executes only once, so a controller can start generation a single time.
        mTask.execute((Void)null);
    }

    @Override
    public void onCancel(VideoShareHandler share, String videoPath) {
        // The video path is not forwarded; listeners receive only the share handler.
        mListener.onGenerateVideoCancel(share);
    }

    @Override
    public void onDone(VideoShareHandler share, String videoPath) {
        mListener.onGenerateVideoDone(share);
    }

    @Override
    public void onProgress(int progress, int max) {
        Logger.verboseFormatted(TAG, "%d/%d", progress, max);
        mProgressBar.setProgress(progress);
        mProgressBar.setMax(max);
    }
}
