/*
 * Runnable posted to the UI thread by FacebookLoginListener.onFacebookError that shows the login
 * error toast, taking the Activity from the listener.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

class FacebookErrorToast implements Runnable {

    final FacebookLoginListener listener;

    FacebookErrorToast(FacebookLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.activity, R.string.facebook_login_error, Toast.LENGTH_SHORT).show();
    }
}
