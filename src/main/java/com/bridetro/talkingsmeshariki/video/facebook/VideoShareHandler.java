/*
 * Base for the ways a video is shared: share makes sure the file has a gallery copy, found by file
 * name through FileUtils, and passes that copy's path to the subclass's upload. If the copy
 * exists, upload is called at once on the caller's thread. Otherwise a non-cancelable,
 * indeterminate progress dialog is shown, and CacheVideoTask copies the file in the background and
 * then calls upload on the UI thread.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.FileUtils;

import java.io.File;

public abstract class VideoShareHandler {

    public void share(String path, Activity context) {

        File file = new File(path);
        if (FileUtils.galleryFileExists(context.getApplicationContext(), file.getName())) {
            upload(FileUtils.galleryPath(context.getApplicationContext(), file.getName()), context);
        } else {

            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.caching_video));
            progressDialog.show();

            CacheVideoTask task = new CacheVideoTask(this, context, path, progressDialog, file);
            task.execute();
        }
    }

    protected abstract void upload(String filePath, Activity activity);

    protected void cacheVideo(Activity context, String path) {

        File file = new File(path);
        // Checked again because the copy may have been made since share looked; an existing
        // gallery file with the same name is left as it is.
        if (FileUtils.galleryFileExists(context.getApplicationContext(), file.getName())) {
            return;
        }
        FileUtils.copyToGallery(context.getApplicationContext(), path);
    }
}
