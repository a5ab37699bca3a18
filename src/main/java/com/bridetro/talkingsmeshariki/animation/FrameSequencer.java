/*
 * Steps a replay through a list of video fragments, each holding frame sets, one frame per advance
 * call from PlaybackHandler's tick. Each advance asks the loader for the next frame and posts the
 * frame that the previous request produced, which FrameReadyRunnable hands back through
 * releaseFrame, so display runs one tick behind loading. Entering a fragment starts or stops its
 * sound and sets the speaking flag that shortens the tick. advance returns false once every
 * fragment is used up, after posting the last held frame.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.video.log.FramesSet;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class FrameSequencer {

    private Bitmap bitmap;
    private List<AnimationSprite> sprites;

    /**
     * Set iterator of the current fragment. It keeps pointing at the old, spent list when a
     * fragment has no sets.
     */
    private ListIterator<FramesSet> framesSetIterator;
    private ListIterator<VideoFragment> fragmentIterator;

    private int frameIndex;
    private FramesSet currentFramesSet;

    /**
     * Copied from the fragment entered last; PlaybackHandler reads it to choose a 40 ms tick.
     */
    boolean speaking;

    final PlaybackHandler playbackHandler;

    FrameSequencer(PlaybackHandler playbackHandler, LinkedList<VideoFragment> fragments) {
        this.playbackHandler = playbackHandler;
        this.fragmentIterator = fragments.listIterator();
    }

    public boolean advance() {
        // Trace with start 3 and finish 5. The first call sets frameIndex to 2 and loads frame 3,
        // the next two calls load 4 and 5, and the fourth call sees 5 >= 5 and moves on to the
        // next set.
        if (currentFramesSet != null && frameIndex >= currentFramesSet.getFinishFrameIndex()) {
            currentFramesSet = null;
        }
        if (currentFramesSet == null) {
            currentFramesSet = nextFramesSet();
            if (currentFramesSet != null) {
                frameIndex = currentFramesSet.getStartFrameIndex() - 1;
            }
        }

        // All fragments are spent. The frame still held is posted so the last loaded image shows,
        // and false ends the replay.
        if (currentFramesSet == null) {
            if (this.bitmap != null) {
                if (playbackHandler.renderer != null) {
                    playbackHandler.renderer.postFrame(this.bitmap, this.sprites);
                }
                this.bitmap = null;
            }
            return false;
        }

        frameIndex++;

        // True right after a new set starts. When a set's finish is below its start, nothing loads
        // this tick and the next call moves on.
        if (frameIndex <= currentFramesSet.getFinishFrameIndex()) {
            if (playbackHandler.frameLoader != null) {
                Logger.verboseFormatted(PlaybackHandler.TAG,
                        "onDraw: try to load frameIndex=%d", frameIndex);
                playbackHandler.frameLoader.loadFrame(
                        currentFramesSet.getAnimationList(),
                        frameIndex,
                        currentFramesSet.getAnimationLayers()
                );
            }
        }

        // Posts the frame delivered since the last tick, then drops the reference so the loader's
        // next result can take its place.
        if (this.bitmap != null) {
            if (playbackHandler.renderer != null) {
                playbackHandler.renderer.postFrame(this.bitmap, this.sprites);
            }
            this.bitmap = null;
            this.sprites = null;
        }

        return true;
    }

    /**
     * Called on the handler thread. Before Honeycomb frames are not pooled, so a held frame that
     * was never posted is recycled before the newer one replaces it. Frames that were posted were
     * already cleared in advance.
     */
    public void releaseFrame(Bitmap bitmap, List<AnimationSprite> sprites) {
        if (this.bitmap != null && !PlaybackHandler.HONEYCOMB_OR_LATER) {
            this.bitmap.recycle();
        }
        if (this.sprites != null && !PlaybackHandler.HONEYCOMB_OR_LATER) {
            for (AnimationSprite sprite : this.sprites) {
                sprite.recycleBitmap();
            }
        }

        this.bitmap = bitmap;
        this.sprites = sprites;
    }

    /**
     * Returns the next set of the current fragment, or walks forward through the fragments until
     * one yields a set. Fragments with a null or empty set list are skipped, though their speaking
     * flag is still copied. Returns null when the fragments run out.
     */
    private FramesSet nextFramesSet() {
        FramesSet framesSet = null;
        if (framesSetIterator != null && framesSetIterator.hasNext()) {
            return framesSetIterator.next();
        } else {
            while (framesSet == null) {
                VideoFragment videoFragment = null;

                if (fragmentIterator != null && fragmentIterator.hasNext()) {
                    videoFragment = fragmentIterator.next();
                }

                if (videoFragment == null) {
                    break;
                }

                speaking = videoFragment.isSpeaking();

                LinkedList<FramesSet> sets = videoFragment.getFramesSets();

                if (sets != null && !sets.isEmpty()) {
                    framesSetIterator = sets.listIterator();
                }

                if (framesSetIterator != null && framesSetIterator.hasNext()) {
                    framesSet = framesSetIterator.next();
                }

                // Sound changes only when a fragment is entered. Its sound file is played by file
                // name alone, and a fragment without sound stops the player.
                if (framesSet != null) {
                    String path = videoFragment.getSoundPath();
                    if (path != null) {
                        Logger.verboseFormatted(PlaybackHandler.TAG,
                                "getNextFramesSet: soundPath=%s", path);
                        String name = new File(path).getName();
                        if (name != null && playbackHandler.soundPlayer != null) {
                            playbackHandler.soundPlayer.play(name);
                        }
                    } else {
                        if (playbackHandler.soundPlayer != null) {
                            playbackHandler.soundPlayer.stop();
                        }
                    }
                }
            }
        }
        return framesSet;
    }
}
