/*
 * Runnable that shows a long wrong-credentials toast, using the upload dialog's owner activity as
 * context.
 */
package com.bridetro.talkingsmeshariki.view;

import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

class NotAuthorizedTask implements Runnable {
    final YouTubeUploadDialog dialog;
    
    NotAuthorizedTask(YouTubeUploadDialog d) { this.dialog = d; }
    
    @Override
    public void run() {
        Toast.makeText(dialog.ownerActivity, R.string.msg_wrong_credentials, Toast.LENGTH_LONG).show();
    }
}
