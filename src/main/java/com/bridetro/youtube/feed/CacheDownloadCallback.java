/*
 * Bridges an image download to the cache: a successful download stores the item's local image path
 * in the cache's id-to-path map before the listener is told, while a failure only notifies the
 * listener.
 */
package com.bridetro.youtube.feed;

/**
 * Exchange object to get results from a ImageDownloadTask.
 */
class CacheDownloadCallback implements VideoItemListener {
  final ImageCache cache;
  final ImageListener listener;

  CacheDownloadCallback(ImageCache cache, ImageListener listener) {
    this.cache = cache;
    this.listener = listener;
  }

  @Override
  public void onImageDownloaded(VideoItem item) {
    cache.downloadedImages.put(item.getId(), item.getLocalImagePath());
    listener.onImageReady(item);
  }

  @Override
  public void onImageDownloadFailed(VideoItem item) {
    listener.onImageError(item);
  }
}
