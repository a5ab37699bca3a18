/*
 * Callback for ThumbnailLoader results, called on the loader's background thread after each decode
 * attempt.
 */
package com.bridetro.talkingsmeshariki.video;

import android.graphics.Bitmap;

import com.bridetro.youtube.feed.VideoItem;

public interface ThumbnailListener {
    void onImageDecoded(VideoItem item, Bitmap bitmap);

    void onImageDecodeError(VideoItem item);
}
