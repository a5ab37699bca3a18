/*
 * Advances playback one frame per update() call, working on a PlaybackHandler's shared fields. The
 * handler's state picks the FrameSequence, a counter steps through its frames, the sequence's
 * sound starts on its first frame, and the frame loader is asked for each frame. Bitmaps handed to
 * setFrame wait until an update posts them to the renderer. The state-change methods clear
 * currentSequence, so the next update starts a sequence suited to the new state.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnimationPlayer {

    private int frameCounter;
    private FrameSequence currentSequence;
    private List<String> queuedCodes;
    private String lastCode;

    private boolean freezeRequested;
    private boolean hasPrerenderedFrame;
    private Bitmap pendingBitmap;
    private List<AnimationSprite> pendingSprites;

    final PlaybackHandler playback;

    public AnimationPlayer(PlaybackHandler playback) {
        this.playback = playback;
        hasPrerenderedFrame = false;
    }

    /**
     * SPLASH only asks the renderer to reload. Outside INTERACTIVITY, a freeze request skips the
     * whole update until the state returns to INTERACTIVITY or setInterruptedCode passes false.
     */
    public void update() {
        if (playback.state == AnimationState.SPLASH) {
            playback.renderer.requestReload();
        } else if (playback.state == AnimationState.INTERACTIVITY || !freezeRequested) {
            // A queued code starts only when nothing is running, so each code plays to its end
            // before the next; in repeat mode, the last code taken becomes lastCode.
            if (playback.state == AnimationState.INTERACTIVITY && queuedCodes != null && !queuedCodes.isEmpty()
                    && currentSequence == null) {
                Logger.verbose(PlaybackHandler.TAG, "onDraw: next code");
                String nextCode = queuedCodes.remove(0);
                startSequence(nextCode);
                if (playback.repeating && queuedCodes.isEmpty()) {
                    lastCode = nextCode;
                }
            }

            // In repeat mode, lastCode restarts after each end; a null or unknown lastCode leaves
            // nothing running, so the idle type starts below.
            if (playback.repeating && currentSequence == null) {
                Logger.verboseFormatted(PlaybackHandler.TAG, "onDraw: repeating %s", lastCode);
                startSequence(lastCode);
            }

            // The frame follows the value from mediaListener.combine(1, speakingFrameCount): for
            // 4, the counter is set to 3 and the increment below makes it frame 4.
            if (playback.state == AnimationState.TALKING) {
                int soundLevel = playback.mediaListener.combine(1, playback.speakingFrameCount);
                if (currentSequence == null) {
                    startSequence("speaking");
                }
                frameCounter = soundLevel - 1;
            }

            // if there is nothing to play, show static listening picture or idle animation
            if (playback.state == AnimationState.LISTENING && currentSequence == null) {
                // Until a listening frame arrives, the listening image is requested on every
                // update; once setFrame marks a frame for listening, that frame is reposted, and
                // before Honeycomb it is posted only once.
                if (!hasPrerenderedFrame) {
                    ArrayList<AnimationSprite> sprites = playback.layerManager.copyLayers();
                    playback.frameLoader.loadSpeechFrame(playback.animations.getListeningImage(), sprites);
                } else {
                    if (pendingBitmap != null) {
                        if (playback.renderer != null) {
                            playback.renderer.postFrame(pendingBitmap, pendingSprites);
                        }
                        if (!PlaybackHandler.HONEYCOMB_OR_LATER) {
                            pendingBitmap = null;
                            pendingSprites = null;
                        }
                    }
                }

            } else {

                if (currentSequence == null) {
                    startSequence("idle");
                }

                // Frame 0 means startSequence just ran. If the sound is missing from the player
                // and its file exists in the sounds folder, it is added, then played. A silent
                // sequence stops the current sound. The listener gets true when repeating,
                // otherwise whether the sequence has sound.
                if (currentSequence != null && frameCounter == 0) {
                    String soundFileName = currentSequence.getSoundFileName();
                    if (soundFileName != null && playback.soundPlayer != null) {
                        if (!playback.soundPlayer.hasSound(soundFileName)) {
                            File soundDir = AnimationSet.getSoundsDir(playback.context);
                            File soundFile = new File(soundDir, soundFileName);
                            if (soundFile.exists()) {
                                playback.soundPlayer.addSound(soundFile);
                            }
                        }
                        playback.soundPlayer.play(soundFileName);
                    } else if (playback.soundPlayer != null) {
                        playback.soundPlayer.stop();
                    }
                    if (playback.repeating) {
                        if (playback.stateListener != null) {
                            playback.stateListener.onStateChangedWithFlag(playback.state, true);
                        }
                    } else {
                        if (playback.stateListener != null) {
                            playback.stateListener.onStateChangedWithFlag(playback.state, soundFileName != null);
                        }
                    }
                }

                // Incrementing before loading keeps requested frames in 1..frameCount, the range
                // FrameSequence decodes.
                frameCounter++;
                ArrayList<AnimationSprite> sprites = playback.layerManager.copyLayers();
                if (playback.listener != null) {
                    if (playback.isTalking()) {
                        playback.listener.onCyclicAnimationFrameChanged(currentSequence, frameCounter, sprites);
                    } else {
                        playback.listener.onFrameChanged(currentSequence, frameCounter, sprites);
                    }
                }

                // Past the last frame the sequence ends; a non-repeating interaction with no codes
                // left then returns to IDLE.
                if (frameCounter <= currentSequence.getFrameCount()) {
                    if (playback.frameLoader != null) {
                        playback.frameLoader.loadFrame(currentSequence, frameCounter, sprites);
                    }
                } else {
                    currentSequence = null;
                    if (queuedCodes == null || queuedCodes.isEmpty()) {
                        if (playback.state == AnimationState.INTERACTIVITY && !playback.repeating) {
                            Logger.verbose(PlaybackHandler.TAG, "onDraw: current animation ended. Starting idle animation");
                            playback.setState(AnimationState.IDLE);
                        }
                    }
                }

                // Each stored frame is posted once and then released; if the loader has delivered
                // nothing since the last update, nothing is drawn.
                if (pendingBitmap != null) {
                    if (playback.renderer != null) {
                        playback.renderer.postFrame(pendingBitmap, pendingSprites);
                    }
                    pendingBitmap = null;
                    pendingSprites = null;
                } else {
                    Logger.verbose(PlaybackHandler.TAG, "onDraw: nothing to draw");
                }
            }
        } else {
            Logger.verboseFormatted(PlaybackHandler.TAG, "onDraw: mFreezeRequest, mState=%s", playback.state);
        }
    }

    /**
     * Before Honeycomb, an unposted previous bitmap and its sprite bitmaps are recycled; later
     * versions just drop the references. forListening marks the listening picture that update
     * reposts.
     */
    public void setFrame(Bitmap bitmap, List<AnimationSprite> sprites, boolean forListening) {
        if (pendingBitmap != null && !PlaybackHandler.HONEYCOMB_OR_LATER) {
            pendingBitmap.recycle();
        }
        if (pendingSprites != null && !PlaybackHandler.HONEYCOMB_OR_LATER) {
            for (AnimationSprite sprite : pendingSprites) {
                sprite.recycleBitmap();
            }
        }
        hasPrerenderedFrame = forListening;
        pendingBitmap = bitmap;
        pendingSprites = sprites;
    }

    /**
     * The copy keeps update's remove(0) off the caller's list; clearing the sequence makes the
     * first code start on the next update.
     */
    public void setInterruptedCode(List<String> codes, boolean shouldFreeze) {
        Logger.verboseFormatted(PlaybackHandler.TAG, "setInterruptedCode: currentState=%s", playback.state);
        this.freezeRequested = shouldFreeze;
        queuedCodes = new ArrayList<String>(codes);
        playback.setState(AnimationState.INTERACTIVITY);
        currentSequence = null;
        playback.idleAnimation.resetPool();
    }

    /**
     * Ignored outside INTERACTIVITY; inside it, the code plays right after the current sequence
     * ends.
     */
    public void prependCode(String code) {
        if (playback.state == AnimationState.INTERACTIVITY) {
            queuedCodes.add(0, code);
        }
    }

    /**
     * Ignored during INTERACTIVITY so queued codes are not cut off; otherwise the sequence and
     * sound stop. startListening below works the same way for LISTENING.
     */
    public void startTalking() {
        if (playback.state != AnimationState.INTERACTIVITY) {
            currentSequence = null;
            playback.soundPlayer.stop();
            playback.setState(AnimationState.TALKING);
            playback.idleAnimation.resetPool();
        }
    }

    public void startListening() {
        if (playback.state != AnimationState.INTERACTIVITY) {
            currentSequence = null;
            playback.soundPlayer.stop();
            playback.setState(AnimationState.LISTENING);
            playback.idleAnimation.resetPool();
        }
    }

    /**
     * Goes through cancelInteractivity, which also drops queued codes and stops sound;
     * stopListening only sets IDLE.
     */
    public void stopTalking() {
        if (playback.state == AnimationState.TALKING) {
            cancelInteractivity();
        }
    }

    public void stopListening() {
        if (playback.state == AnimationState.LISTENING) {
            playback.setState(AnimationState.IDLE);
        }
    }

    public void cancelInteractivity() {
        if (queuedCodes != null && !queuedCodes.isEmpty()) {
            queuedCodes.clear();
        }
        queuedCodes = null;
        currentSequence = null;
        if (playback.soundPlayer != null) {
            playback.soundPlayer.stop();
        }
        playback.setState(AnimationState.IDLE);
    }

    /**
     * Returns the folder, which AnimationType sets to the type name (for example "idle"), not the
     * sequence's own name.
     */
    public String getCurrentSequenceName() {
        return this.currentSequence != null ? currentSequence.getFolder() : null;
    }

    /**
     * While paused, the primary sequence always plays; otherwise nextSequence picks one. An
     * unknown name leaves currentSequence as it was, which is null at every call here. Starts
     * outside talking are tracked as type_sequence, such as "idle_blink", and the zeroed counter
     * lets update run its frame-0 sound step.
     */
    private void startSequence(String animationName) {
        AnimationType type = playback.animations.getAnimationType(animationName);
        if (type != null) {
            currentSequence = playback.paused ? type.getPrimarySequence() : type.nextSequence();
        }
        if (currentSequence != null) {
            playback.updateLabel(type.getName());
            if (!playback.isTalking()) {
                playback.statsTracker.trackAnimation(type.getName() + "_" + currentSequence.getName());
            }
        }
        frameCounter = 0;
    }

}
