/*
 * Runnable that dismisses the upload dialog, for posting to the UI thread.
 */
package com.bridetro.talkingsmeshariki.view;

class DismissTask implements Runnable {
    final YouTubeUploadDialog dialog;
    
    DismissTask(YouTubeUploadDialog d) { this.dialog = d; }
    
    @Override
    public void run() {
        dialog.dismiss();
    }
}
