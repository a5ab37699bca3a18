/*
 * Calls the store's synchronized saveToFile from a worker thread, so each save waits for the
 * store's lock.
 */
package com.bridetro.youtube.feed;

class SaveFavoritesRunnable implements Runnable {

  final FavoritesStore store;

  SaveFavoritesRunnable(FavoritesStore store) {
    this.store = store;
  }

  @Override
  public void run()
  {
    store.saveToFile();
  }
}
