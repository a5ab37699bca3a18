/*
 * Drives the on-screen character animation from a single Handler looper. Public calls only post
 * messages. handleMessage builds the SurfaceRenderer and FrameLoaderThread when the surface
 * appears, then runs a self-rescheduling tick every 80 ms, or every 40 ms while speaking, and
 * routes each tick either to the replay FrameSequencer or to the AnimationPlayer. Decoded frames
 * come back from the loader thread through onFrameReady and are reposted here. Surface destruction
 * or freezing stops the tick until unfreeze restarts it, tracks are notified when the label
 * changes, and a Completable fires when a replay ends.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bridetro.talkingsmeshariki.IntCombiner;
import com.bridetro.talkingsmeshariki.animation.gesture.model.AnimationMap;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.animation.gesture.model.RegionAnimation;
import com.bridetro.talkingsmeshariki.install.AnimationPackageInfo;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.sound.SoundManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Control methods only post messages or runnables to this handler. The work happens in
 * handleMessage on its looper, where renderer, frameLoader, currentSequencer and ticking
 * change.
 */
public class PlaybackHandler extends Handler implements SurfaceHolder.Callback, FrameCallback {

    static final String TAG = PlaybackHandler.class.getSimpleName();

    /**
     * Also passed as reuseBitmaps to each FrameLoaderThread, so pooled decode buffers are used
     * only from Honeycomb on.
     */
    public static final boolean HONEYCOMB_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;


    /**
     * Five fixed sizes, each with an empty third field, stored in ascending order.
     */
    public static final List<AnimationPackageInfo> SCREEN_SIZES = new ArrayList<AnimationPackageInfo>(5);
    static {
        SCREEN_SIZES.add(0, new AnimationPackageInfo(240, 360, ""));
        SCREEN_SIZES.add(1, new AnimationPackageInfo(320, 480, ""));
        SCREEN_SIZES.add(2, new AnimationPackageInfo(533, 800, ""));
        SCREEN_SIZES.add(3, new AnimationPackageInfo(640, 960, ""));
        SCREEN_SIZES.add(4, new AnimationPackageInfo(853, 1280, ""));
    }

    IntCombiner mediaListener;

    Context context;
    AnimationSet animations;

    private SurfaceHolder holder;
    AnimationStateListener stateListener;

    FrameLoaderThread frameLoader;
    FrameSequencer currentSequencer;

    SurfaceRenderer renderer;
    LayerManager layerManager;

    final SoundManager soundPlayer;

    AnimationPlayer animationPlayer;
    /**
     * Starts at SPLASH; isSplash and isTalking read it.
     */
    AnimationState state = AnimationState.SPLASH;

    /**
     * Frame count of the speaking type's primary sequence, or 10 when the set has no speaking
     * type.
     */
    final int speakingFrameCount;

    final AnimationType idleAnimation;

    AnalyticsTracker statsTracker;

    /**
     * Written on the caller's thread by interrupt before its message is posted; being volatile,
     * the new value is visible on the looper thread.
     */
    volatile boolean repeating = false;
    AnimationListener listener;
    private String currentLabel;

    /**
     * Changed only by runnables posted to this handler, so edits happen on its looper thread.
     */
    List<AnimationTrack> tracks = new LinkedList<AnimationTrack>();

    /**
     * While true, MESSAGE_INTERRUPT requests are ignored.
     */
    boolean paused;

    public PlaybackHandler(SurfaceView surfaceView, AnimationSet animations,
                           SoundManager soundPlayer, AnalyticsTracker tracker) {
        this.context = surfaceView.getContext().getApplicationContext();
        this.animations = animations;
        this.idleAnimation = this.animations.getAnimationType("idle");
        animationPlayer = new AnimationPlayer(this);
        holder = surfaceView.getHolder();
        // The surface callbacks below turn creation and destruction into messages.
        holder.addCallback(this);
        this.soundPlayer = soundPlayer;
        this.statsTracker = tracker;
        AnimationType speaking = this.animations.getAnimationType("speaking");
        if (speaking == null) {
            speakingFrameCount = 10;
        } else {
            speakingFrameCount = speaking.getPrimarySequence().getFrameCount();
        }

        layerManager = new LayerManager(context);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.onSurfaceCreated();
    }

    /**
     * Queued as MESSAGE_START_FRAME, which also sets state to IDLE without notifying the state
     * listener.
     */
    public void greet() {
        sendSpeech("hello");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        onSurfaceDestroyed();
    }

    /**
     * Called on the loader thread. Posting moves the frame onto this looper, so the sequencer and
     * player are only touched there.
     */
    @Override
    public void onFrameReady(Bitmap bitmap, List<AnimationSprite> animationSprites, boolean forListening) {
        post(new FrameReadyRunnable(this, bitmap, animationSprites, forListening));
    }

    /**
     * Expands the phrase into its animation keys and interrupts with them, with no freeze and no
     * repeat.
     */
    public void speak(final String phrase) {

        List<String> animationKeys = new LinkedList<String>(this.animations.getSequence(phrase));

        this.interrupt(animationKeys);
    }

    /**
     * Unlike speak, the phrase itself is passed as the only key, without expansion.
     */
    public void queueSpeech(final String phrase) {
        this.speakWithFreeze(phrase, false);
    }

    public void speakWithFreeze(final String phrase, final boolean freeze) {
        List<String> phrases = new LinkedList<String>();
        phrases.add(phrase);
        this.interrupt(phrases, freeze, false);
    }

    public void interrupt(List<String> phrases) {
        this.interrupt(phrases, false, false);
    }

    /**
     * arg1 carries freeze as 1 or 0. The looper ignores the request while paused.
     */
    public void interrupt(List<String> phrases, boolean freeze, boolean isLooping) {
        Logger.verboseFormatted(TAG,
                "interrupt: freeze=%b, isRepeatingAnimation=%b", freeze, isLooping);
        repeating = isLooping;
        this.sendMessage(this.obtainMessage(MESSAGE_INTERRUPT, freeze ? 1 : 0, 0, phrases));
    }

    public void interruptAndRepeat(List<String> animations) {
        Logger.verboseFormatted(TAG, "interruptAndRepeat: animations.size=%d", animations.size());
        this.interrupt(animations, false, true);
    }

    public void setFrozen(boolean frozen) {
        this.sendFreeze(frozen);
    }

    public void unfreeze() {
        this.sendUnfreeze();
    }

    /**
     * Read without posting, so it reports the last value set on the looper thread.
     */
    public boolean hasSequencer() {
        return currentSequencer != null;
    }

    public Map<Integer, RegionAnimation> getRegions() {
        return this.animations.getRegions();
    }

    public Map<GestureType, AnimationMap> getGestures() {
        return this.animations.getGestures();
    }

    public void addTrack(AnimationTrack track) {
        this.post(new AddTrackRunnable(this, track));
    }

    public void removeTrack(AnimationTrack track) {
        this.post(new RemoveTrackRunnable(this, track));
    }

    public boolean hasAnimationType(String name) {
        return this.animations != null && this.animations.hasAnimationType(name);
    }

    /**
     * pendingCallback is set directly, and the video jumps ahead of queued messages. A later
     * replay replaces the callback, and a cancel clears it.
     */
    public void replay(final LinkedList<VideoFragment> video, Completable completable) {
        pendingCallback = completable;
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_PLAY_VIDEO, video));
    }

    /**
     * Clears the replay and its callback without calling the callback.
     */
    public void cancelInteractivity() {
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_STOP_ACTION));
    }

    /**
     * Honoured only while ticking and when no replay is running; see the matching case below.
     */
    public void startListening() {
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_SWITCH_PICTURE_TO_SPEECH));
    }

    public void stopListening() {
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_SWITCH_SPEECH_TO_PICTURE));
    }

    /**
     * Same gating as startListening: ignored during a replay or while not ticking.
     */
    public void startTalking() {
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_START_TALKING));
    }

    public void stopTalking() {
        this.sendMessageAtFrontOfQueue(this.obtainMessage(MESSAGE_STOP_TALKING));
    }


    private Completable pendingCallback;


    public void setStateListener(AnimationStateListener visibleAnimationListener) {
        this.stateListener = visibleAnimationListener;
    }

    private void sendSpeech(String animationName) {
        List<String> phrases = new LinkedList<String>();
        phrases.add(animationName);
        this.sendMessage(this.obtainMessage(MESSAGE_START_FRAME, phrases));
    }

    /**
     * Ticks are MESSAGE_LOAD_NEXT messages. Each tick schedules the next one, so a single queued
     * message keeps the loop alive.
     */
    private void scheduleNext() {
        sendEmptyMessage(MESSAGE_LOAD_NEXT);
    }

    private void scheduleNextDelayed(int delay) {
        sendEmptyMessageDelayed(MESSAGE_LOAD_NEXT, delay);
    }


    private void onSurfaceDestroyed() {
        this.sendEmptyMessage(MESSAGE_STOP_FRAME);
    }

    private void sendFreeze(boolean freeze) {
        this.sendMessage(this.obtainMessage(MESSAGE_FREEZE_FRAME, freeze ? 1 : 0, 0));
    }


    private void sendUnfreeze() {
        this.sendEmptyMessage(MESSAGE_UNFREEZE_FRAME);
    }

    private void onSurfaceCreated() {
        this.sendEmptyMessage(MESSAGE_SURFACE_CREATED);
    }

    private static final int MESSAGE_START_FRAME = 1;
    private static final int MESSAGE_STOP_FRAME = 2;
    private static final int MESSAGE_FREEZE_FRAME = 3;
    private static final int MESSAGE_UNFREEZE_FRAME = 4;
    private static final int MESSAGE_LOAD_NEXT = 5;
    private static final int MESSAGE_INTERRUPT = 7;
    private static final int MESSAGE_QUEUE_INTERRUPT = 8;
    private static final int MESSAGE_PLAY_VIDEO = 9;
    private static final int MESSAGE_STOP_ACTION = 10;
    private static final int MESSAGE_SWITCH_PICTURE_TO_SPEECH = 11;
    private static final int MESSAGE_SWITCH_SPEECH_TO_PICTURE = 12;
    private static final int MESSAGE_START_TALKING = 13;
    private static final int MESSAGE_STOP_TALKING = 14;
    private static final int MESSAGE_SURFACE_CREATED = 15;
    private static final int MESSAGE_PAUSE = 16;
    private static final int MESSAGE_RESUME = 17;

    /**
     * A repeat of the same reference is skipped. A track is notified when its enter set holds the
     * new label, and again when its exit set lacks it, so one change can call onTrackChanged
     * twice.
     */
    final void updateLabel(String currentLabel) {
        if (this.currentLabel == currentLabel)
            return;
        this.currentLabel = currentLabel;

        for (AnimationTrack track : tracks) {
            Set<String> enterLabels = track.getLabels(true);
            Set<String> exitLabels = track.getLabels(false);

            if (enterLabels != null && enterLabels.contains(currentLabel)) {
                track.onTrackChanged();
            }

            if (exitLabels != null && !exitLabels.contains(currentLabel)) {
                track.onTrackChanged();
            }
        }

    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    // null until the surface has been created for the first time
    private Boolean ticking = null;

    /**
     * Notifies the listener only when the state actually changes, before the field is written.
     */
    void setState(AnimationState newState) {

        Logger.verboseFormatted(TAG, "setState: state=%s", newState);
        if (this.state != newState && stateListener != null) {
            stateListener.onStateChanged(newState);
        }
        this.state = newState;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_SURFACE_CREATED:
                // The renderer and loader are rebuilt on each surface creation and started with
                // startAndWait, so their handlers exist before any frame is requested.
                renderer = new SurfaceRenderer(
                        holder,
                        context,
                        this.animations.getWidth(),
                        this.animations.getHeight(),
                        this.animations.getListeningImage(),
                        this.animations.getSplashImage(),
                        layerManager
                );

                frameLoader = new FrameLoaderThread(context, this, HONEYCOMB_OR_LATER, this.animations);

                renderer.startAndWait();
                frameLoader.startAndWait();

                // The first creation starts the tick loop. After a destroy, ticking is
                // false, so only update runs here; MESSAGE_UNFREEZE_FRAME restarts the loop.
                if (ticking == null) {
                    ticking = true;
                    scheduleNext();
                } else {
                    animationPlayer.update();
                }
                break;


            case MESSAGE_LOAD_NEXT:
                // The default tick is 80 ms, 12.5 per second. Speaking replays and talking halve
                // it to 40 ms.
                int wait = 80;
                if (currentSequencer != null) {
                    // False means the replay is spent: the callback runs once and is cleared, the
                    // sequencer is dropped, and interactivity is cancelled.
                    if (!currentSequencer.advance()) {
                        if (pendingCallback != null) {
                            pendingCallback.complete();
                            pendingCallback = null;
                        }
                        currentSequencer = null;
                        animationPlayer.cancelInteractivity();
                    } else {
                        if (currentSequencer.speaking) {
                            Logger.verboseFormatted(TAG,
                                    "handleMessage: mIsSpeaking=%b", currentSequencer.speaking);
                            wait = 40;
                        }
                    }
                } else {
                    animationPlayer.update();
                    if (this.isTalking()) {
                        wait = 40;
                    }
                }
                // Freezing or losing the surface sets ticking to false, so the chain ends here
                // even if this tick was already queued.
                if (ticking) {
                    scheduleNextDelayed(wait);
                }
                break;


            // Both worker threads are told to stop and their references are dropped; the sequencer
            // checks them for null before use. Setting ticking to false lets the next surface
            // creation skip restarting the loop.
            case MESSAGE_STOP_FRAME:
                if (renderer != null) {
                    renderer.quitLooper();
                }
                if (frameLoader != null) {
                    frameLoader.releaseFramePool();
                    frameLoader.quitLooper();
                }
                removeMessages(MESSAGE_LOAD_NEXT);
                ticking = false;

                renderer = null;
                frameLoader = null;
                break;


            // Ticks stop only when a renderer exists. An arg1 of 1 also cancels interactivity, and
            // sound pauses in either case.
            case MESSAGE_FREEZE_FRAME:
                if (renderer != null) {
                    removeMessages(MESSAGE_LOAD_NEXT);
                    ticking = false;
                }

                if (msg.arg1 == 1) {
                    animationPlayer.cancelInteractivity();
                }

                soundPlayer.pause();
                break;


            case MESSAGE_UNFREEZE_FRAME:
                // During a replay interactivity is left alone, so the sequencer carries on from
                // where it froze.
                if (state != AnimationState.REPLAYING) {
                    animationPlayer.cancelInteractivity();
                }

                if (renderer != null) {
                    // renderer is set only after the first surface creation, so ticking is
                    // not null here.
                    if (!ticking) {
                        ticking = true;
                        scheduleNext();
                    }

                }

                soundPlayer.resume();
                break;


            // state is assigned directly, so the state listener is not told about this switch to
            // IDLE.
            case MESSAGE_START_FRAME:
                this.state = AnimationState.IDLE;
                animationPlayer.setInterruptedCode((List<String>) msg.obj, false);
                break;


            case MESSAGE_INTERRUPT:
                if (!this.paused) {
                    animationPlayer.setInterruptedCode((List<String>) msg.obj, msg.arg1 > 0);
                }
                break;


            case MESSAGE_QUEUE_INTERRUPT:
                // Prepends one code string to the player's queue.
                animationPlayer.prependCode((String) msg.obj);
                break;

            case MESSAGE_PAUSE:
                // Sets the flag that makes MESSAGE_INTERRUPT drop requests; MESSAGE_RESUME clears
                // it.
                this.paused = true;
                break;

            case MESSAGE_RESUME:
                this.paused = false;
                break;

            case MESSAGE_PLAY_VIDEO:
                // Replay state makes MESSAGE_UNFREEZE_FRAME keep the sequencer running.
                currentSequencer = new FrameSequencer(this, (LinkedList<VideoFragment>) msg.obj);
                setState(AnimationState.REPLAYING);
                break;


            case MESSAGE_STOP_ACTION:
                // The pending callback is discarded without being called.
                pendingCallback = null;
                currentSequencer = null;
                animationPlayer.cancelInteractivity();
                break;

            case MESSAGE_SWITCH_PICTURE_TO_SPEECH:
                // ticking is null before the first surface creation, and checking it first avoids
                // unboxing null. Listening is refused during a replay.
                if (ticking != null && ticking && currentSequencer == null) {
                    animationPlayer.startListening();
                }
                break;


            case MESSAGE_SWITCH_SPEECH_TO_PICTURE:
                // Stop requests reach the player without any check.
                animationPlayer.stopListening();
                break;


            case MESSAGE_START_TALKING:
                if (ticking != null && ticking && currentSequencer == null) {
                    animationPlayer.startTalking();
                }
                break;


            case MESSAGE_STOP_TALKING:
                animationPlayer.stopTalking();
                break;


        }
    }

    public String getCurrentLabel() {
        // Comes from the player's current sequence, not from the label kept by updateLabel.
        return animationPlayer.getCurrentSequenceName();
    }

    public boolean isSplash() {
        return this.state == AnimationState.SPLASH;
    }

    public boolean isTalking() {
        return this.state == AnimationState.TALKING;
    }

    public List<String> getAnimationsFor(String label) {
        return animations.getSequence(label);
    }

    public void setMediaListener(IntCombiner mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void detachHolder() {
        if (holder != null) {
            // After removal, surface changes no longer post messages here.
            holder.removeCallback(this);
        }
    }

    public AnimationSet getAnimationSet() {
        return this.animations;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    public void setSceneTargets(Utensil[] sceneTargets) {
        // Layers follow the utensils. Mask pools for sprites that no utensil names are evicted,
        // which only happens while a loader exists.
        layerManager.updateLayers(sceneTargets);

        ArrayList<String> usedBitmaps = new ArrayList<String>();
        for (Utensil target : sceneTargets) {
            usedBitmaps.add(target.getName());
        }

        if (frameLoader != null)
            frameLoader.evictUnused(usedBitmaps);
    }

}
