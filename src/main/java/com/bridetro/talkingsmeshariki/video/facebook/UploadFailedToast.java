/*
 * Runnable posted to the UI thread by finishUpload when the video post fails, showing the
 * login_failed string as a short toast.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

class UploadFailedToast implements Runnable {

    final FacebookUploader uploader;
    final Activity activity;

    UploadFailedToast(FacebookUploader uploader, Activity activity) {
        this.uploader = uploader;
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_SHORT).show();
    }
}
