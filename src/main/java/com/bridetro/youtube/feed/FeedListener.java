package com.bridetro.youtube.feed;

import java.util.List;

/**
 * Receives asynchronous results of ImageCache.loadFeed for every feed but FAVORITES.
 */
public interface FeedListener {

  /**
   * Invoke when state changes for the given feed.
   */
  public void onFeedStateChanged(FeedType feedType);

  /**
   * Invoked when a feed has finished really loading.
   */
  public void onFeedLoaded(List<VideoItem> result, FeedType feedType);
}
