/*
 * Delivers a decoded frame on PlaybackHandler's looper once the loader thread has finished it.
 * During a replay the sequencer holds the frame for its next tick; otherwise the animation player
 * receives it along with the listening flag.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;

import java.util.List;

class FrameReadyRunnable implements Runnable {

    final PlaybackHandler playbackHandler;

    final Bitmap bitmap;
    final List sprites;
    final boolean forListening;

    FrameReadyRunnable(PlaybackHandler playbackHandler, Bitmap bitmap, List sprites, boolean forListening) {
        this.playbackHandler = playbackHandler;
        this.bitmap = bitmap;
        this.sprites = sprites;
        this.forListening = forListening;
    }

    @Override
    public void run() {
        // The replay check happens when this runs, not when the frame was decoded, so a frame that
        // arrives after a replay ends goes to the player.
        if (playbackHandler.currentSequencer != null) {
            playbackHandler.currentSequencer.releaseFrame(bitmap, sprites);
        } else {
            playbackHandler.animationPlayer.setFrame(bitmap, sprites, forListening);
        }
    }
}
