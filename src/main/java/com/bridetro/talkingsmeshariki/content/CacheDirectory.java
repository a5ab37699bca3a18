package com.bridetro.talkingsmeshariki.content;

import android.content.Context;

import java.io.File;

public class CacheDirectory {

  private File cacheDir;

  public CacheDirectory(Context context) {
    // choose external storage if it's available
    if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
      // With mounted external storage, files go to "TempImages" at its root. Otherwise they go to
      // the app's cache dir.
      cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "TempImages");
    } else cacheDir = context.getCacheDir();
    if (!cacheDir.exists()) cacheDir.mkdirs();
  }

  public File getCacheFile(String url) {
    // cache file is named by the url's hash code
    String filename = String.valueOf(url.hashCode());
    return new File(cacheDir, filename);
  }
}
