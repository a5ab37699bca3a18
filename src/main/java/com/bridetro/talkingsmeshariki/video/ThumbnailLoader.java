/*
 * Decodes an item's local image file on its own HandlerThread, crops it to a fixed 60x90 region
 * and keeps the result in a map of weak references keyed by VideoItem. Other threads queue work
 * with load and read finished bitmaps with getBitmap. Each outcome is reported through the
 * ThumbnailListener on the loader thread with a null bitmap, so the bitmap itself must be fetched
 * through getBitmap. stop queues a message that quits the looper once earlier queued loads have
 * run.
 */
package com.bridetro.talkingsmeshariki.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.feed.VideoItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailLoader implements Handler.Callback {

    private static final String TAG = ThumbnailLoader.class.getSimpleName();

    /**
     * handleMessage treats any code other than MSG_STOP as a load whose obj is the VideoItem.
     */
    private static final int MSG_STOP = 2;
    private static final int MSG_LOAD_THUMBNAIL = 1;
    /**
     * Crop rectangle for every decoded image, 60 wide and 90 high from x=30, y=0, so createBitmap
     * needs a source at least 90 pixels wide and 90 high.
     */
    private static final int THUMB_X = 30;
    private static final int THUMB_Y = 0;
    private static final int THUMB_W = 60;
    private static final int THUMB_H = 90;


    /**
     * A key mapped to null or to a cleared reference counts as not loaded; the map is synchronized
     * because callers read it while the loader thread writes it.
     */
    private Map<VideoItem, WeakReference<Bitmap>> cache;
    private Handler handler;
    private ThumbnailListener listener;

    public ThumbnailLoader(ThumbnailListener listener) {
        this.listener = listener;
        cache = Collections.synchronizedMap(new HashMap<VideoItem, WeakReference<Bitmap>>());
        // The thread must be started before getLooper, and every handleMessage call then runs on
        // it.
        HandlerThread thread = new HandlerThread("thumbnail loading thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    public Bitmap getBitmap(VideoItem key) {
        Logger.verboseFormatted(TAG, "getBitmap: item=%s", key.toString());
        WeakReference<Bitmap> thumbnail = cache.get(key);
        Bitmap res = null;
        // A missing entry, a null placeholder stored by load or a failed decode, and a reference
        // the collector has cleared all give null.
        if ((thumbnail == null)) {
            res = null;
        } else if (thumbnail.get() == null) {
            Logger.verbose(TAG, "getBitmap: image destroyed");
            res = null;
        } else {
            res = thumbnail.get();
        }
        return res;
    }

    /**
     * Every call queues a decode request, even if one is already pending; handleMessage skips the
     * decode when a live bitmap is cached.
     */
    public void load(VideoItem item) {
        Logger.verboseFormatted(TAG, "load: item=%s", item.toString());
        WeakReference<Bitmap> thumbnail = cache.get(item);
        if (thumbnail == null) {
            cache.put(item, null);
            handler.obtainMessage(MSG_LOAD_THUMBNAIL, item).sendToTarget();
        } else {
            handler.obtainMessage(MSG_LOAD_THUMBNAIL, item).sendToTarget();
        }
    }

    /**
     * Messages queued before this one are still handled; the looper quits when it reaches this
     * one.
     */
    public void stop() {
        handler.obtainMessage(MSG_STOP).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == MSG_STOP) {
            handler.getLooper().quit();
            return true;
        }

        VideoItem item = (VideoItem) msg.obj;

        Logger.verboseFormatted(TAG, "handleMessage: item=%s", item);
        WeakReference<Bitmap> res = cache.get(item);
        // A live cached thumbnail needs no decode, but the listener is still called so the list
        // refreshes.
        if (res != null && res.get() != null) {
            //Bitmap exists
            listener.onImageDecoded(item, null);
        } else {
            File theFile = new File(item.getLocalImagePath());
            // The entry is left null, so a later load tries again.
            if (!theFile.exists()) {
                Logger.warn(TAG, "handleMessage: file does NOT exist");
                cache.put(item, null);
                listener.onImageDecodeError(item);
                return true;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(item.getLocalImagePath());
            if (bitmap == null) {
                Logger.warnFormatted(TAG, "handleMessage: unable to decode %s", item.getLocalImagePath());
                cache.put(item, null);
                listener.onImageDecodeError(item);
            } else {
                // For example, a 120x90 decoded image yields its columns 30 to 89 over the full
                // height.
                Bitmap thumb = Bitmap.createBitmap(bitmap, THUMB_X, THUMB_Y, THUMB_W, THUMB_H);
                // createBitmap can return the source itself when the crop covers all of it, so the
                // source is recycled only when it is a separate object.
                if (bitmap != thumb) {
                    bitmap.recycle();
                }
                if (thumb != null) {
                    // Only a weak reference is kept; the adapter picks the bitmap up through
                    // getBitmap on its next getView.
                    cache.put(item, new WeakReference<Bitmap>(thumb));
                    listener.onImageDecoded(item, null);
                } else {
                    Logger.warnFormatted(TAG, "handleMessage: unable to resize decoded image %s", item.getLocalImagePath());
                    cache.put(item, null);
                    listener.onImageDecodeError(item);
                }
            }
        }
        return true;
    }
}
