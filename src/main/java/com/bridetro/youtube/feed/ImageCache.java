/*
 * Front end for feeds, images and favorites. Requests are answered at once from an in-memory map
 * of item id to local image path when possible. Otherwise an asynchronous task starts, and its
 * callback fills that map and then informs the listener. Downloads go to a subdirectory named
 * after the creation time in milliseconds, which purge deletes. Favorites live in a store under
 * the parent directory.
 */
package com.bridetro.youtube.feed;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.bridetro.youtube.util.Logger;

/**
 * Loads and Caches images from YouTube.
 */
public class ImageCache {
  /**
   * Written by CacheDownloadCallback and read by CachedFeedCallback, as well as here.
   */
  final Map<String, String> downloadedImages;
  private final File cacheDir;
  private final FavoritesStore favorites;

  public ImageCache(File parentDir) {
    downloadedImages = new HashMap<String, String>();
    cacheDir = new File(parentDir, Long.toString(System.currentTimeMillis()));
    cacheDir.mkdirs();
    favorites = FavoritesStore.create(new File(parentDir, "favorites").getAbsolutePath());
  }

  /**
   * For FAVORITES the list is returned directly; for other feeds it returns null, and the results
   * reach the listener later.
   */
  public List<VideoItem> loadFeed(FeedType feedType, FeedListener listener, String[] params) {
    List<VideoItem> feedEntries = null;
    if (feedType == FeedType.FAVORITES) {
      feedEntries = new LinkedList<VideoItem>();
      List<VideoItem> favs = favorites.getFavorites();
      if (favs != null) {
        feedEntries.addAll(favs);
      }
      for (VideoItem each : feedEntries) {
        String imagePath = downloadedImages.get(each.getId());
        if (imagePath != null) {
          Logger.logVerboseFormat(TAG, "Added already downloaded image %s for favorites", imagePath);
          each.setLocalImagePath(imagePath);
        }
      }
    } else {
      SearchTask task =
          new SearchTask(feedType, new CachedFeedCallback(this, listener), cacheDir);
      task.execute(params);
    }
    return feedEntries;
  }

  /**
   * Returns the same item with its path set when its id is cached; otherwise it returns null, and
   * the listener hears when the download ends.
   */
  public VideoItem loadImage(VideoItem item, ImageListener listener) {
    VideoItem result = null;
    String imagePath = downloadedImages.get(item.getId());
    if (imagePath != null) {
      result = item;
      result.setLocalImagePath(imagePath);
      Logger.logVerboseFormat(TAG, "image for %s already downloaded %s", item.getId(), imagePath);
    } else {
      new ImageDownloadTask(new CacheDownloadCallback(this, listener), cacheDir)
          .execute(item);
    }
    return result;
  }

  public void purge() {
    new DeleteFilesTask(cacheDir).execute((Void) null);
  }

  public void addFavorite(VideoItem entry) {
    favorites.addFavorite(entry);
  }

  public boolean isFavorite(VideoItem entry) {
    List<VideoItem> favs = favorites.getFavorites();
    return favs != null && favs.contains(entry);
  }

  public boolean removeFavorite(VideoItem entry) {
    return favorites.removeFavorite(entry);
  }

  static final String TAG = ImageCache.class.getSimpleName();
}
