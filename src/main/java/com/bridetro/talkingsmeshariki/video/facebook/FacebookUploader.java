/*
 * Shares a video by logging in to Facebook and posting the file's bytes to the me/videos Graph
 * path. upload opens the authorize dialog. FacebookLoginListener then sets the token and calls
 * uploadVideo, which builds the request, shows a progress dialog and sends it through
 * AsyncFacebookRunner. UploadCallback calls finishUpload, which reports failure, closes the dialog
 * and logs out. mProgress holds one dialog, so a second upload started before finishUpload would
 * replace it.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FacebookUploader extends VideoShareHandler {

    static final String TAG = FacebookUploader.class.getSimpleName();

    final Facebook facebook;
    public static final String[] PERMISSIONS = new String[]{"publish_stream", "read_stream",
            "offline_access", "video_upload"};
    private ProgressDialog mProgress;
    private final String APP_ID;
    private AnalyticsTracker statistics;

    public FacebookUploader(AnalyticsTracker statistics, Context context) {
        // Debuggable builds take their app id from a separate string resource.
        APP_ID = context.getString(new AppInfo(context).isDebuggable()
                ? R.string.facebook_app_id_debug : R.string.facebook_app_id);
        facebook = new Facebook(APP_ID);
        this.statistics = statistics;
    }

    @Override
    public void upload(String filePath, Activity activity) {
        facebook.authorize(activity, PERMISSIONS, -1, new FacebookLoginListener(this, activity, filePath));
    }

    final void uploadVideo(String filePath, Activity activity, Facebook facebook) {
        Logger.infoFormatted(TAG, "Uploading video [%s]", filePath);
        String message = activity.getResources().getString(R.string.upload_message);

        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        Bundle params = new Bundle();
        params.putString("access_token", facebook.getAccessToken());
        params.putString("message", message);
        params.putString("filename", filePath);
        File theFile = new File(filePath);
        // The whole file is read into memory, in an array sized from its length cast to int.
        byte[] data = new byte[(int) theFile.length()];
        try {
            FileInputStream fis = new FileInputStream(theFile);
            try {
                new DataInputStream(fis).readFully(data);
            } finally {
                fis.close();
            }
            params.putByteArray("video", data);
        } catch (FileNotFoundException e) {
            Logger.errorException(TAG, "uploadToFacebook ", e);
        } catch (IOException e) {
            Logger.errorException(TAG, "uploadToFacebook ", e);
        }

        Resources res = activity.getResources();

        // Assigned before the request is sent, so the finishUpload callback finds a dialog to
        // dismiss.
        mProgress = ProgressDialog.show(activity,
                res.getString(R.string.upload_progress_message),
                res.getString(R.string.upload_wait_message));
        asyncRunner.request("me/videos", params, "POST", new UploadCallback(this, activity), null);
        Logger.info(TAG, "Upload complete");
    }

    /**
     * Called by UploadCallback on the runner's thread, which is why the failure toast goes through
     * runOnUiThread.
     */
    void finishUpload(Activity activity, boolean success) {
        if (!success) {
            activity.runOnUiThread(new UploadFailedToast(this, activity));
        }
        mProgress.dismiss();
        mProgress = null;
        // Logout runs on its own thread because Facebook.logout makes a network request and
        // declares IOException.
        new Thread(new LogoutRunnable(this, activity)).start();
    }
}
