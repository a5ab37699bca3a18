package com.bridetro.talkingsmeshariki.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapCache {

  CacheDirectory fileCache;

  public BitmapCache(Context context) {
    fileCache = new CacheDirectory(context);
  }

  /**
   * Tries the cache file first, then downloads into that file and decodes from it. Any failure
   * returns null and leaves no cache file. A cached file that doesn't decode is downloaded again
   * and overwritten.
   */
  public Bitmap getBitmap(String url) {
    File f = fileCache.getCacheFile(url);
    // from cache
    Bitmap b = decodeFile(f);
    if (b != null) return b;
    // from web
    HttpURLConnection conn = null;
    try {
      URL imageUrl = new URL(url);
      conn = (HttpURLConnection) imageUrl.openConnection();
      // Connect and read each give up after 30 seconds.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      conn.setInstanceFollowRedirects(true);
      InputStream is = conn.getInputStream();
      OutputStream os = new FileOutputStream(f);
      try {
        copyStream(is, os);
      } finally {
        os.close();
        is.close();
      }
      return decodeFile(f);
    } catch (Exception e) {
      e.printStackTrace();
      f.delete();
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  //decodes image from the cache file
  private Bitmap decodeFile(File f) {
    try {
      // A missing file also yields null, which sends getBitmap to the network.
      InputStream in = new FileInputStream(f);
      try {
        return BitmapFactory.decodeStream(in, null, null);
      } finally {
        in.close();
      }
    } catch (IOException ignore) {}
    return null;
  }

  /**
   * Read and write errors go to the caller. Neither stream is closed here.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    final int buffer_size=1024;
    byte[] bytes=new byte[buffer_size];
    for (;;) {
      int count=is.read(bytes, 0, buffer_size);
      if (count==-1) break;
      os.write(bytes, 0, count);
    }
  }
}
