/*
 * Share handler whose upload does nothing, so share only makes sure the video is copied to the
 * gallery.
 */
package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;

public class SilentVideoShareHandler extends VideoShareHandler {
    @Override
    public void upload(String filePath, Activity activity) {
        //Do nothing
    }
}
