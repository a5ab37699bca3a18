/*
 * Relays search results to a FeedListener. Before relaying, it gives each item any image path the
 * ImageCache already holds for its id, so items whose images were downloaded earlier arrive with
 * local paths set.
 */
package com.bridetro.youtube.feed;

import java.util.List;

import com.bridetro.youtube.util.Logger;

/**
 * Exchange results from SearchTask.
 */
class CachedFeedCallback implements SearchListener {
  final ImageCache cache;
  final FeedListener listener;

  CachedFeedCallback(ImageCache cache, FeedListener listener) {
    this.cache = cache;
    this.listener = listener;
  }

  @Override
  public void onSearchResults(List<VideoItem> result, FeedType feedType) {
    for (VideoItem each : result) {
      String imagePath = cache.downloadedImages.get(each.getId());
      if (imagePath != null) {
        Logger.logVerboseFormat(ImageCache.TAG, "Added already downloaded image to %s",
            feedType.toString());
        each.setLocalImagePath(imagePath);
      }
    }
    listener.onFeedLoaded(result, feedType);
  }

  @Override
  public void onSearchFailed(FeedType feedType) {
    // A failed search is reported only as a state change for that feed, with no result list.
    listener.onFeedStateChanged(feedType);
  }
}
