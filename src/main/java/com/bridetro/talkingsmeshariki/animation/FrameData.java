/*
 * Pairs one frame bitmap with its layer sprites so both travel together as a single handler
 * message payload.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;

import java.util.List;

class FrameData {
    final Bitmap bitmap;
    final List<AnimationSprite> layers;

    public FrameData(final Bitmap bitmap, final List<AnimationSprite> layers) {
        this.bitmap = bitmap;
        this.layers = layers;
    }
}
