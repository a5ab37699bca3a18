/*
 * Clears the Facebook session on a new thread started by finishUpload; logout errors are ignored
 * because the upload result has already been reported.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.IOException;
import java.net.MalformedURLException;

class LogoutRunnable implements Runnable {

    final FacebookUploader uploader;
    final Activity activity;

    LogoutRunnable(FacebookUploader uploader, Activity activity) {
        this.uploader = uploader;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Logger.info(FacebookUploader.TAG, "Logging out");
            uploader.facebook.logout(activity);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
    }
}
