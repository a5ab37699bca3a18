/*
 * Runnable that replaces the upload dialog's content with the loading layout and sets its
 * indicator to the uploading text; ReloadTask restores the form.
 */
package com.bridetro.talkingsmeshariki.view;

import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

class ProgressTask implements Runnable {
    final YouTubeUploadDialog dialog;
    
    ProgressTask(YouTubeUploadDialog d) { this.dialog = d; }
    
    @Override
    public void run() {
        dialog.setContentView(R.layout.ui_dialog_youtube_loading);
        ((TextView)dialog.findViewById(R.id.loadingIndicator)).setText(R.string.status_uploading);            
    }
}
