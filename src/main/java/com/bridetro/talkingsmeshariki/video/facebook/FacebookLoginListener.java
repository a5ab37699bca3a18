/*
 * Receives the outcome of the authorize dialog that FacebookUploader.upload opens. On success it
 * stores the returned access token on the uploader's shared Facebook object, then starts
 * uploadVideo with the remembered path; uploadVideo reads the token back from that object, so the
 * order matters. Both error callbacks log and post a login error toast to the UI thread, and a
 * cancel only logs, so in those cases no upload is made.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class FacebookLoginListener implements Facebook.DialogListener {

    final FacebookUploader owner;
    final Activity activity;
    final String path;

    FacebookLoginListener(FacebookUploader owner, Activity activity, String path) {
        this.owner = owner;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onFacebookError(FacebookError e) {
        Logger.errorException(FacebookUploader.TAG, "Facebook error ", e);
        activity.runOnUiThread(new FacebookErrorToast(this));
    }

    @Override
    public void onError(DialogError e) {
        Logger.errorException(FacebookUploader.TAG, "Some other error ", e);
        activity.runOnUiThread(new FacebookOtherErrorToast(this));
    }

    @Override
    public void onComplete(Bundle values) {
        String token = values.getString("access_token");
        Logger.info(FacebookUploader.TAG, "Login complete");
        owner.facebook.setAccessToken(token);
        owner.uploadVideo(path, activity, owner.facebook);
    }

    @Override
    public void onCancel() {
        Logger.info(FacebookUploader.TAG, "Login cancelled");
    }
}
