/*
 * Keeps an in-memory list of favorite VideoItems mirrored to a JSON file. create starts a thread
 * that reads the file and assigns the list. addFavorite and removeFavorite change the list under
 * the store's lock, and each real change starts a new thread that rewrites the whole file.
 * readFromFile reads all bytes, then parseBytes, fromJsonArray and fromJson turn them into items;
 * serialize runs the reverse through toJsonArray and toJson. Entries that fail to convert either
 * way are logged and skipped rather than failing the whole list.
 */
package com.bridetro.youtube.feed;

import com.bridetro.youtube.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesStore {

  private static final String TAG = FavoritesStore.class.getSimpleName();

  /**
   * Null until the load thread assigns it or addFavorite creates it. LoadFavoritesRunnable writes
   * it directly without the lock, so getFavorites can return null right after create.
   */
  List<VideoItem> favorites;

  /**
   * Used for both reading and writing; the file holds one JSON array.
   */
  final String filePath;

  /**
   * Returns at once; the list is filled in later, when the background read finishes.
   */
  public static FavoritesStore create(final String filePath){
    FavoritesStore store = new FavoritesStore(filePath);
    store.loadAsync();
    return store;
  }

  private FavoritesStore(final String filePath) {
    this.filePath = filePath;
  }

  public List<VideoItem> getFavorites() {
    return favorites;
  }

  public synchronized void addFavorite(VideoItem item) {
    if (favorites == null) {
      favorites = new LinkedList<VideoItem>();
    }

    // contains relies on VideoItem.equals, which compares ids, so a second item with an id already
    // present is ignored and no save starts.
    if (!favorites.contains(item)) {
      favorites.add(item);
      saveAsync();
    }
  }

  public synchronized boolean removeFavorite(VideoItem item) {

    boolean result = false;

    if (favorites != null) {
      // remove also matches by id, and a save starts only when an item was actually removed.
      result = favorites.remove(item);

      if (result) {
        saveAsync();
      }
    }

    return result;
  }

  private void loadAsync() {
    Thread t = new Thread(new LoadFavoritesRunnable(this));
    t.start();

  }

  /**
   * Each save gets its own thread. saveToFile is synchronized on the store, so it writes the list
   * as it stands when it takes the lock and never runs during an add or remove.
   */
  private void saveAsync() {
    Thread t = new Thread(new SaveFavoritesRunnable(this));
    t.start();
  }

  /**
   * A null list writes nothing. An empty list deletes the file, so the last removal is kept too.
   */
  final synchronized void saveToFile() {

    if (favorites == null) {
      return;
    }

    if (favorites.isEmpty()) {
      new File(filePath).delete();
      return;
    }

    // serialize returns null when no item could be converted, and the existing file is then left
    // unchanged.
    byte[] data = serialize(favorites);

    if (data != null) {

      OutputStream out = null;

      try {
        out = new BufferedOutputStream(new FileOutputStream(filePath));
        out.write(data);
        out.flush();

      } catch (Exception e) {
        Logger.logWarningWithThrowable(TAG, "something wrong", e);
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * Returns null when the file is missing, cannot be opened or read, or does not hold a JSON
   * array. Otherwise it returns a list, shorter than the file if some entries failed to parse.
   */
  static List<VideoItem> readFromFile(final String filePath) {
    List<VideoItem> data = null;

    File file = new File(filePath);

    if (file.exists()) {
      InputStream input = null;

      try {
        input = new BufferedInputStream(new FileInputStream(file));
      } catch (FileNotFoundException e) {
        Logger.logWarningFormat(TAG, "unable to fine favorites file %s", filePath);
      }

      if (input != null) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies the file into memory in 1024-byte chunks, so the whole file is held as one byte
        // array before parsing.
        byte[] buff = new byte[1024];

        byte[] dataFromFile = null;

        try {
          int size = 0;
          while ((size = input.read(buff)) != -1) {
            output.write(buff, 0, size);
          }

          dataFromFile = output.toByteArray();

        } catch (IOException e) {
          Logger.logWarningWithThrowable(TAG, "something wrong", e);
        } finally {
          try {
            input.close();
            output.close();
          } catch (IOException e) {
          }
        }

        if (dataFromFile != null) {
          data = parseBytes(dataFromFile);
        }
      }
    }

    return data;
  }

  /**
   *   data format:
   *   [{id:..., title:..., author:...}
   *    {id:..., ....},
   *    .....
   *    ]
   */

  private static final JSONObject toJson(VideoItem vi) {
    // Each getter goes under its own key. A JSONException drops the whole object by returning
    // null, and toJsonArray then skips it.
    JSONObject vidobj = new JSONObject();
    try {
      vidobj.put("id", vi.getId());
      vidobj.put("title", vi.getTitle());
      vidobj.put("description", vi.getDescription());
      vidobj.put("duration", vi.getDuration());
      vidobj.put("videoUrl", vi.getVideoUrl());
      vidobj.put("imageUrl", vi.getImageUrl());
      vidobj.put("published", vi.getPublished());
      vidobj.put("author", vi.getAuthor());
    } catch (JSONException e) {
      Logger.logWarningWithThrowable(TAG, "unable to construct json object", e);
      vidobj = null;
    }
    return vidobj;
  }

  private static JSONArray toJsonArray(final List<VideoItem> items) {
    JSONArray data = new JSONArray();
    for(VideoItem vi: items) {
      JSONObject jo = toJson(vi);

      if (jo != null) {
        data.put(jo);
      }
    }

    return data;
  }


  private static List<VideoItem> parseBytes(final byte[] data) {
    List<VideoItem> videoItems = null;

    // Decodes with the platform default charset, the same one getBytes uses in serialize.
    String str = new String(data);
    JSONArray array = null;
    try {
      array = new JSONArray(str);
    } catch (JSONException e) {
      Logger.logWarningFormat(TAG, "unable construct json array from string %s", str);
    }

    if (array != null) {
      videoItems = fromJsonArray(array);
    }

    return videoItems;
  }

  private static byte[] serialize(final List<VideoItem> items) {
    byte[] data = null;
    JSONArray array = toJsonArray(items);
    // An empty array yields null, so saveToFile writes nothing rather than an empty array.
    if (array != null && array.length() > 0) {
       data = array.toString().getBytes();
    }

    return data;
  }

  private static List<VideoItem> fromJsonArray(JSONArray data) {
    List<VideoItem> videoItems = new LinkedList<VideoItem>();

    // An entry that is not an object or that fromJson rejects is logged and skipped, so the result
    // can be shorter than the array.
    for (int i = 0, n = data.length(); i < n; ++i) {
      JSONObject entry = null;
      try {
        entry = data.getJSONObject(i);
      } catch (JSONException e) {
        Logger.logWarning(TAG, "unable to get json object from array");
      }

      if (entry != null) {
        VideoItem vi = fromJson(entry);
        if (vi != null) {
          videoItems.add(vi);
        }
      }
    }

    return videoItems;
  }

  private static VideoItem fromJson(JSONObject json) {
    VideoItem vi = new VideoItem();
    try {
        // getString and getInt throw when a key is missing or has the wrong type, so one bad field
        // rejects the whole entry. published is written by toJson but not read here, so reloaded
        // items keep published at -1.
        vi.setId(json.getString("id"));
        vi.setAuthor(json.getString("author"));
        vi.setTitle(json.getString("title"));
        vi.setDescription(json.getString("description"));
        vi.setDuration(json.getInt("duration"));
        vi.setVideoUrl(json.getString("videoUrl"));
        vi.setImageUrl(json.getString("imageUrl"));

    } catch (JSONException e) {
      Logger.logWarningWithThrowable(TAG, "unable to parse json object", e);
      vi = null;
    }
    return vi;
  }

}
