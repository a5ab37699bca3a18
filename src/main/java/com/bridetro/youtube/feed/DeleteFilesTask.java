/*
 * Deletes a directory tree on a background thread, removing children depth first and then the
 * directory itself.
 */
package com.bridetro.youtube.feed;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

  private final File directory;

  public DeleteFilesTask(File dir) {
    directory = dir;
  }

  @Override
  protected Void doInBackground(Void... params) {
    deleteRecursively(directory);

    return null;
  }

  private static void deleteRecursively(File dir) {
    File[] files = dir.listFiles();
    // listFiles returns null when dir is not a directory or cannot be listed; the empty array then
    // skips straight to deleting dir.
    for (File file: files != null ? files : new File[0]) {
      if (file.isDirectory()) {
        deleteRecursively(file);
      }

      file.delete();

    }

    dir.delete();
  }
}
