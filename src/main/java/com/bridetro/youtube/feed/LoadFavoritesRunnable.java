/*
 * Runs FavoritesStore.readFromFile on a worker thread and stores the result, which may be null,
 * straight into the store's favorites field.
 */
package com.bridetro.youtube.feed;

class LoadFavoritesRunnable implements Runnable {

  final FavoritesStore store;

  LoadFavoritesRunnable(FavoritesStore store) {
    this.store = store;
  }

  @Override
  public void run()
  {
    store.favorites = FavoritesStore.readFromFile(store.filePath);
  }
}
