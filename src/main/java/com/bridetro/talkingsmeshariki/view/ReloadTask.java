/*
 * Runnable that rebuilds the upload dialog's form through setupViews, refilling stored
 * credentials.
 */
package com.bridetro.talkingsmeshariki.view;

class ReloadTask implements Runnable {
    final YouTubeUploadDialog dialog;
    
    ReloadTask(YouTubeUploadDialog d) { this.dialog = d; }
    
    @Override
    public void run() {
        dialog.setupViews();
    }
}
