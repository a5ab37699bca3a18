/*
 * Maps the result of the AsyncFacebookRunner video post onto FacebookUploader.finishUpload. Each
 * of the three exception callbacks logs and reports failure, while onComplete logs the response
 * and reports success without reading it. The request state object is unused. Each callback calls
 * finishUpload, so the progress dialog is dismissed and logout runs whatever the outcome.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.facebook.android.AsyncFacebookRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class UploadCallback implements AsyncFacebookRunner.RequestListener {

    final Activity activity;
    final FacebookUploader uploader;

    UploadCallback(FacebookUploader uploader, Activity activity) {
        this.uploader = uploader;
        this.activity = activity;
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        Logger.errorThrowable(FacebookUploader.TAG, "onMalformedURLException", e);
        uploader.finishUpload(activity, false);
    }

    @Override
    public void onIOException(IOException e, Object state) {
        Logger.errorThrowable(FacebookUploader.TAG, "onIOException", e);
        uploader.finishUpload(activity, false);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Logger.errorThrowable(FacebookUploader.TAG, "onFileNotFoundException", e);
        uploader.finishUpload(activity, false);
    }

    @Override
    public void onComplete(String response, Object state) {
        Logger.debug(FacebookUploader.TAG, "Upload response: " + response);
        uploader.finishUpload(activity, true);
    }
}
