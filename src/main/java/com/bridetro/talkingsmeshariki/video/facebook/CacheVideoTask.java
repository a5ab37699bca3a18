/*
 * Used by VideoShareHandler.share when the video has no gallery copy yet: it copies the file off
 * the UI thread, then on the UI thread dismisses the progress dialog and passes the gallery copy's
 * path to the handler's upload. The path is rebuilt from file's name, so file must be made from
 * the same path that cacheVideo copied.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.utils.FileUtils;

import java.io.File;

class CacheVideoTask extends AsyncTask<Void, Void, Void> {

    final Activity activity;
    final String path;
    final ProgressDialog dialog;
    final File file;
    final VideoShareHandler handler;

    CacheVideoTask(VideoShareHandler handler, Activity context, String path, ProgressDialog dialog, File file) {

        this.handler = handler;
        this.activity = context;
        this.path = path;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        handler.cacheVideo(activity, path);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dialog.dismiss();
        handler.upload(FileUtils.galleryPath(activity.getApplicationContext(), file.getName()), activity);
    }
}
