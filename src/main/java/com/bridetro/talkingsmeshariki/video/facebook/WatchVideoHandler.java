package com.bridetro.talkingsmeshariki.video.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the gallery copy of the video in a player.
 */
public class WatchVideoHandler extends VideoShareHandler {
    @Override
    public void upload(String filePath, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
