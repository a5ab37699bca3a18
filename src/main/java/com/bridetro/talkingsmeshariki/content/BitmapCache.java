package com.bridetro.talkingsmeshariki.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
   * returns null. A cached file that doesn't decode is downloaded again and overwritten.
   */
  public Bitmap getBitmap(String url) {
    File f = fileCache.getCacheFile(url);
    // from cache
    Bitmap b = decodeFile(f);
    if (b != null) return b;
    // from web
    try {
      Bitmap bitmap = null;
      URL imageUrl = new URL(url);
      HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
      // Connect and read each give up after 30 seconds.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      conn.setInstanceFollowRedirects(true);
      InputStream is = conn.getInputStream();
      OutputStream os = new FileOutputStream(f);
      copyStream(is, os);
      os.close();
      bitmap = decodeFile(f);
      return bitmap;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  //decodes image from the cache file
  private Bitmap decodeFile(File f) {
    try {
      // A missing file also yields null, which sends getBitmap to the network.
      return BitmapFactory.decodeStream(new FileInputStream(f), null, null);
    } catch (FileNotFoundException ignore) {}
    return null;
  }

  /**
   * Read and write errors are swallowed and the copy just stops, so a truncated file may decode to
   * null. Neither stream is closed here.
   */
  public static void copyStream(InputStream is, OutputStream os) {
    final int buffer_size=1024;
    try {
      byte[] bytes=new byte[buffer_size];
      for (;;) {
        int count=is.read(bytes, 0, buffer_size);
        if (count==-1) break;
        os.write(bytes, 0, count);
      }
    } catch(Exception ignore) {}
  }
}
