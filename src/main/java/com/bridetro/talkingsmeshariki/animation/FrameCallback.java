package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;

import java.util.List;

public interface FrameCallback {
    /**
     * Called on the loader thread. forListening is true when the frame was loaded by file path.
     */
    void onFrameReady(Bitmap bitmap, List<AnimationSprite> sprites, boolean forListening);
}
