/*
 * Runs on the frame loader thread and does the decoding that FrameLoaderThread queues. A load
 * request decodes the full frame, either from a file path or from its sequence, then decodes one
 * mask image per sprite and attaches it to that sprite, and finally passes the frame and sprites
 * to the loader's listener. With bitmap reuse on, the frame and each sprite mask decode into the
 * pool slot at the shared bufferIndex, which advances once per handled request. A release message
 * recycles the frame pool.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.bridetro.talkingsmeshariki.utils.Logger;

class FrameLoaderHandler extends Handler {

    final FrameLoaderThread loader;

    FrameLoaderHandler(FrameLoaderThread loader) {
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        // Recycles both frame buffers and drops the pool. The mask pools are not touched here.
        if (msg.what == LooperThread.MSG_RELEASE_FRAME_POOL) {
            if (loader.framePool != null) {
                for (Bitmap bitmap : loader.framePool) {
                    bitmap.recycle();
                }
                loader.framePool = null;
            }
        } else if (msg.what == LooperThread.MSG_LOAD_FRAME && !hasMessages(LooperThread.MSG_LOAD_FRAME)) {
            LoadRequest loadRequest = (LoadRequest) msg.obj;

            FrameSequence sequence = loadRequest.sequence;
            final int index = loadRequest.index;

            Bitmap bitmap = null;

            String bitmapPath;


            // decodeOptions is shared across requests, so the target buffer is set again each
            // time, and the decoder is given that pooled bitmap to decode into instead of
            // allocating a new one.
            if (loader.reuseBitmaps) {
                this.loader.decodeOptions.inBitmap = loader.framePool[FrameLoaderThread.bufferIndex];
            }

            // A path means a listening frame requested through loadSpeechFrame; otherwise the
            // sequence decodes the frame at index itself.
            if (loadRequest.path != null) {
                bitmap = BitmapFactory.decodeFile(loadRequest.path, loader.decodeOptions);
            } else {
                bitmap = sequence.decodeFrame(loader.context, index, loader.decodeOptions);
            }

            // A missing frame is only logged. Sprite masks are still loaded below, but the
            // listener is not called.
            if (bitmap == null) {
                Logger.warnFormatted(FrameLoaderThread.TAG,
                        "handleMessage: bitmap null for index=%d %s",
                        index, loadRequest.path != null ? loadRequest.path : "");
            }

            for (AnimationSprite sprite : loadRequest.sprites) {

                // Mask path choice, for example with sprite x and sequence full name idle/a at
                // index 7. A listening request on an unmirrored sprite uses x/listening.png, and a
                // mirrored sprite uses x/x.png whatever the request. Otherwise the path is
                // x/idle/a/007.png, with the index padded to three digits. All of these sit under
                // animationDir.
                if (loadRequest.path != null && !sprite.isMirrored()) {
                    bitmapPath = String.format("%s/%s/listening.png",
                            this.loader.animationDir, sprite.getName());
                } else if (sprite.isMirrored()) {
                    bitmapPath = String.format("%s/%s/%s.png",
                            this.loader.animationDir, sprite.getName(), sprite.getName());
                } else {
                    bitmapPath = String.format("%s/%s/%s/%03d.png",
                            this.loader.animationDir, sprite.getName(), sequence.getFullName(), index);
                }


                // maskPools is created only in reuse mode, so both checks pass or fail together.
                if (this.loader.maskPools != null && loader.reuseBitmaps) {

                    Bitmap[] pool = null;

                    // On first use of a sprite, only the bounds are read, and two bitmaps of that
                    // size become its pool. A mask that can't be read has no size and gets no pool
                    // until a later frame's mask can be.
                    if (!this.loader.maskPools.containsKey(sprite.getName())) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        options.inScaled = false;
                        BitmapFactory.decodeFile(bitmapPath, options);

                        int width = options.outWidth;
                        int height = options.outHeight;

                        if (width > 0 && height > 0) {
                            pool = new Bitmap[2];

                            pool[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            pool[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            this.loader.maskPools.put(sprite.getName(), pool);
                        }
                    } else
                        pool = this.loader.maskPools.get(sprite.getName());

                    // maskOptions is shared by all sprites, so it is reset to null when this
                    // sprite has no pool. Without the reset, the previous sprite's buffer would
                    // stay set as the decode target.
                    this.loader.maskOptions.inBitmap = pool != null ? pool[FrameLoaderThread.bufferIndex] : null;
                }

                // A null result is logged and then still passed to setBitmap.
                Bitmap mask = BitmapFactory.decodeFile(bitmapPath, loader.maskOptions);

                if (mask == null) {
                    Logger.error(FrameLoaderThread.TAG, "handleMessage: unable to load " + bitmapPath);
                }
                sprite.setBitmap(mask);
            }

            // Advanced after the frame and all masks, so they share one slot index. With two slots
            // the index alternates 0, 1, 0, so consecutive frames decode into different bitmaps.
            if (loader.reuseBitmaps) {
                this.loader.advanceBuffer();
            }

            if (bitmap != null && this.loader.listener != null) {
                // Called on this loader thread. The PlaybackHandler passed in as listener reposts
                // the frame to its own looper.
                this.loader.listener.onFrameReady(bitmap, loadRequest.sprites, loadRequest.path != null);
            }
        } else if (msg.what == LooperThread.MSG_LOAD_FRAME) {
            // a newer frame request is queued, so this one is skipped
        }
        super.handleMessage(msg);
    }
}
