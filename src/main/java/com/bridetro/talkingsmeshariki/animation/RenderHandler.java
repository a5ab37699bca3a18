/*
 * Runs on the renderer's looper thread and turns queued messages into draws on the
 * SurfaceRenderer, whose fields it reads and writes directly. Code 1 draws a posted frame with its
 * layers, dropping it if another frame is already queued. Code 3 draws the background, decoding it
 * again from imagePath when it was freed.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

class RenderHandler extends Handler {

    final SurfaceRenderer renderer;

    RenderHandler(final SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void handleMessage(final Message msg) {
        // 1: render an animation frame
        if (msg.what == 1) {
            final FrameData frameData = (FrameData)msg.obj;

            // Any frame frees the background, so the next code 3 message must decode it from disk
            // again.
            if(renderer.background != null) {
                renderer.background.recycle();
                renderer.background = null;
            }

            final Bitmap frameBitmap = frameData.bitmap;
            final List<AnimationSprite> layers = frameData.layers;

            if(frameBitmap != null) {
                // Only the last of several queued frames is drawn; earlier ones are skipped so
                // rendering keeps up.
                if (!hasMessages(1)) {
                    //the queue is empty or the next message is different
                    renderer.drawFrame(frameBitmap, layers);
                } else {
                    Log.w(SurfaceRenderer.TAG, "skip");
                }

                if(!frameBitmap.isRecycled()) {
                }

                // Sprite bitmaps are recycled whether the frame was drawn or skipped, so a
                // FrameData's sprites cannot be drawn again after handling.
                if(layers != null) {
                    for (final AnimationSprite sprite : layers) {
                        sprite.recycleBitmap();
                    }
                }

            }
        // 3: reload and draw the background
        } else if (msg.what == 3) {
            if(renderer.background == null) {
                renderer.background = BitmapFactory.decodeFile(renderer.imagePath);
            }
            if(renderer.background != null) {
                renderer.drawFrame(renderer.background, null);
            }
        }

        super.handleMessage(msg);
    }
}
