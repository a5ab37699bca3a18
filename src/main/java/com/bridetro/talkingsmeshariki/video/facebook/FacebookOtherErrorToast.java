/*
 * Runnable posted to the UI thread by FacebookLoginListener.onError that shows the same login
 * error toast as FacebookErrorToast, using the listener's Activity.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

class FacebookOtherErrorToast implements Runnable {

    final FacebookLoginListener listener;
    FacebookOtherErrorToast(FacebookLoginListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        Toast.makeText(listener.activity, R.string.facebook_login_error, Toast.LENGTH_SHORT).show();
    }
}
