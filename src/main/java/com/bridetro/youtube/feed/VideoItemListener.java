/*
 * Callbacks by which ImageDownloadTask reports whether an item's thumbnail reached local storage.
 */
package com.bridetro.youtube.feed;

public interface VideoItemListener {
    void onImageDownloaded(VideoItem video);
    void onImageDownloadFailed(VideoItem video);
}
