/*
 * Runnable that shows a long toast with the YouTube error message, using the upload dialog's owner
 * activity as context.
 */
package com.bridetro.talkingsmeshariki.view;

import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

class ErrorToastTask implements Runnable {
    final YouTubeUploadDialog dialog;
    
    ErrorToastTask(YouTubeUploadDialog d) { this.dialog = d; }
    
    @Override
    public void run() {
        Toast.makeText(dialog.ownerActivity, R.string.msg_youtube_error, Toast.LENGTH_LONG).show();
    }
}
