/*
 * Callbacks for the outcome of an image load, success or error.
 */
package com.bridetro.youtube.feed;

public interface ImageListener {

  public void onImageReady(VideoItem item);

  public void onImageError(VideoItem item);
}
