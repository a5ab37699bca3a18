package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.utils.Logger;

/**
 * Each outcome receives the uploader and the target file. The toast runnables read activity from
 * here.
 */
class FacebookLoginListener implements com.facebook.android.g {

    final FacebookUploader owner;
    final Activity activity;
    final String path;

    FacebookLoginListener(FacebookUploader owner, Activity activity, String path) {
        this.owner = owner;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void a(com.facebook.android.h e) {
        Logger.errorException(FacebookUploader.TAG, "Facebook error ", e);
        activity.runOnUiThread(new FacebookErrorToast(this));
    }

    @Override
    public void a(com.facebook.android.d e) {
        Logger.errorException(FacebookUploader.TAG, "Some other error ", e);
        activity.runOnUiThread(new FacebookOtherErrorToast(this));
    }

    @Override
    public void a(Bundle values) {
        String token = values.getString("access_token");
        Logger.info(FacebookUploader.TAG, "Login complete");
        owner.facebook.a(token);
        owner.uploadVideo(path, activity, owner.facebook);
    }

    @Override
    public void a() {
        // Cancelling only logs. No upload starts and no toast is shown.
        Logger.info(FacebookUploader.TAG, "Login cancelled");
    }
}
