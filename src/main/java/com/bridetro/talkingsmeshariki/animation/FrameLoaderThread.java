/*
 * Background looper thread that decodes animation frames and sprite masks for playback. loadFrame
 * and loadSpeechFrame wrap a request in a message for FrameLoaderHandler, which reads this
 * object's options, pools and listener on this thread. Requests made before startAndWait has
 * created the handler are dropped. Bitmap reuse chooses between two pooled frame buffers plus
 * per-sprite mask pools, or a plain temporary decode buffer.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FrameLoaderThread extends LooperThread {

    final static String TAG = FrameLoaderThread.class.getSimpleName();

    final BitmapFactory.Options decodeOptions;
    final BitmapFactory.Options maskOptions;
    final FrameCallback listener;
    final Context context;
    /**
     * Mask images are read from animations/utensils under the app's external files directory. If
     * getExternalFilesDir returns null, File uses the child path on its own.
     */
    final String animationDir;
    final boolean reuseBitmaps;
    final private AnimationSet sceneInfo;


    /**
     * Two scene-size buffers that are decoded into in turn; the release message sets this to null.
     */
    Bitmap[] framePool;
    /**
     * Two mask buffers per sprite name, created by the handler the first time that sprite is used.
     * Being a concurrent map, it lets evictUnused remove entries while iterating its key set.
     */
    ConcurrentHashMap<String, Bitmap[]> maskPools;

    /**
     * Static, so the slot index is shared by every loader instance and carries over when the
     * surface is created again.
     */
    static int bufferIndex = 0;

    /**
     * Queued behind pending loads, so the pool is recycled on the loader thread after them.
     */
    public void releaseFramePool() {
        this.handler.obtainMessage(LooperThread.MSG_RELEASE_FRAME_POOL).sendToTarget();
    }

    public FrameLoaderThread(Context context, FrameCallback listener, boolean reuseBitmaps, AnimationSet sceneInfo) {
        super(TAG);
        this.listener = listener;
        this.context = context;
        decodeOptions = new BitmapFactory.Options();
        animationDir = new File(context.getExternalFilesDir(null), "animations/utensils").getAbsolutePath();
        this.reuseBitmaps = reuseBitmaps;
        decodeOptions.inScaled = false;
        decodeOptions.inInputShareable = true;
        decodeOptions.inSampleSize = 1;

        maskOptions = new BitmapFactory.Options();
        maskOptions.inScaled = false;
        maskOptions.inInputShareable = true;
        maskOptions.inSampleSize = 1;

        this.sceneInfo = sceneInfo;

        // Reuse mode needs mutable decode targets and pooled buffers. For example, a 320 by 480
        // scene gets two ARGB_8888 bitmaps of 614,400 bytes each.
        if (this.reuseBitmaps) {
            decodeOptions.inMutable = true;
            if (framePool == null) {
                framePool = new Bitmap[2];
                framePool[0] = Bitmap.createBitmap(this.sceneInfo.getWidth(), this.sceneInfo.getHeight(), Bitmap.Config.ARGB_8888);
                framePool[1] = Bitmap.createBitmap(this.sceneInfo.getWidth(), this.sceneInfo.getHeight(), Bitmap.Config.ARGB_8888);
            }

            maskOptions.inMutable = true;
            this.maskPools = new ConcurrentHashMap<String, Bitmap[]>();

        } else {
            // Without reuse, the decoder gets a temporary buffer of width*height*3 bytes, for
            // example 460,800 bytes for 320 by 480.
            decodeOptions.inTempStorage = new byte[this.sceneInfo.getHeight() * this.sceneInfo.getWidth() * 3];
        }
    }


    /**
     * Dropped silently while the handler does not exist yet. The null path tells the handler this
     * is a sequence frame.
     */
    public void loadFrame(FrameSequence sequence, final int index, List<AnimationSprite> sprites) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(LooperThread.MSG_LOAD_FRAME, new LoadRequest(sequence, index, sprites, null)));
        }
    }

    /**
     * Index -1 and no sequence: the handler decodes fullPath and uses the listening masks.
     */
    public void loadSpeechFrame(String fullPath, List<AnimationSprite> sprites) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(LooperThread.MSG_LOAD_FRAME, new LoadRequest(null, -1, sprites, fullPath)));
        }
    }

    @Override
    protected Handler createHandler() {
        return new FrameLoaderHandler(this);
    }

    /**
     * Wraps at framePool.length, so it needs the pool to exist; the handler calls it only in reuse
     * mode.
     */
    final void advanceBuffer() {

        bufferIndex++;

        if (bufferIndex == framePool.length) {
            bufferIndex = 0;
        }
    }

    /**
     * Drops the mask pools whose sprite name is missing from usedBitmaps, so the next use of such
     * a sprite builds a new pool. Without reuse maskPools is null, which is why this returns
     * early.
     */
    public void evictUnused(ArrayList<String> usedBitmaps) {
        if (!reuseBitmaps)
            return;

        for (String key : maskPools.keySet()) {
            if (!usedBitmaps.contains(key)) {
                Bitmap[] freeBitmaps = maskPools.get(key);
                for (Bitmap bitmap : freeBitmaps) {
                }
                maskPools.remove(key);
            }
        }
    }


}
