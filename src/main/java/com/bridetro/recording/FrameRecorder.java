/*
 * Logs each animation frame shown, together with its sound, into a FramesLog made of video
 * fragments. For each frame, the AnimationListener callbacks decide whether to append to the last
 * fragment or start a new one. Cyclic speaking frames get the encoded speech audio from
 * SceneController, auxiliary sequence frames get the dance sequence name as music, and other
 * frames get their sequence's own sound. Every frame is passed to FramesLog along with the
 * recording flag, whether or not recording is on. checkFrameLimits notifies the limit listener
 * after 625 and 750 frames, and resetRecording clears the log and the flags.
 */
package com.bridetro.recording;

import com.bridetro.talkingsmeshariki.SceneController;
import com.bridetro.talkingsmeshariki.animation.AnimationListener;
import com.bridetro.talkingsmeshariki.animation.AnimationSprite;
import com.bridetro.talkingsmeshariki.animation.FrameSequence;
import com.bridetro.talkingsmeshariki.layers.menu.MenuController;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utils.StringUtils;
import com.bridetro.talkingsmeshariki.video.log.FramesLog;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.util.List;

public class FrameRecorder implements AnimationListener {

    public static final String TAG = FrameRecorder.class.getSimpleName();
    /**
     * Not checked for null, but checkFrameLimits and resetRecording dereference it, so it must be
     * supplied.
     */
    private final FrameLimitListener limitListener;

    private MenuController auxAnimationController;
    private SceneController sceneController;
    private FramesLog framesLog;

    private String danceMusicPath;
    /**
     * Folder of the latest cyclic animation; only onCyclicAnimationFrameChanged sets it.
     */
    private String currentAnimation;

    private volatile boolean recording = false;

    private boolean disabled;

    public FrameRecorder(final SceneController sceneController,
                         final MenuController auxAnimationController,
                         final FrameLimitListener limitListener) {

        if (sceneController == null) {
            throw new IllegalArgumentException("sceneController can't be null");
        }
        framesLog = new FramesLog();

        this.sceneController = sceneController;

        this.limitListener = limitListener;

        if (auxAnimationController == null) {
            throw new IllegalArgumentException(
                    "auxAnimationButtonsController can't be null");
        }

        this.auxAnimationController = auxAnimationController;
    }

    /**
     * Tries three cases in order: continuing the last speaking animation, a frame from an
     * auxiliary sequence, and otherwise a plain frame with its own sound. Each case that logs a
     * frame then checks the limits.
     */
    @Override
    public void onFrameChanged(final FrameSequence frameSequence,
                                 final int index,
                                 final List<AnimationSprite> list) {
        if (disabled) {
            return;
        }
        if (recording) {
            Logger.verboseFormatted(TAG,
                    "onFrameChanged: type=%s, list=%s, index=%d, " +
                            "danceMusic=%b, isRecording=%b",
                    frameSequence.getFolder(),
                    frameSequence.getName(),
                    index,
                    auxAnimationController.isSequenceShowing(),
                    recording);
        }
        if (currentAnimation != null && currentAnimation.equals(frameSequence.getFolder())) {
            // to make all frames recorded we need to sequence all the same
            // animation consecutively in the sequence while playing it
            // in another word: if one animation appeared second time at
            // different moment, then new frames log has to be started for it
            String soundPath = sceneController.getEncodedAudio();
            if (StringUtils.isEmpty(soundPath)) {
                Logger.warn(TAG, "onFrameChanged: " +
                        "speech soundPath null!!!");
            }
            // Appends only when the last logged frame set comes from the same folder; otherwise
            // the frame falls through to the cases below.
            VideoFragment lastFragment = framesLog.getLastFragment();
            if (lastFragment != null &&
                    lastFragment.getFramesSets().getLast().getAnimationList().getFolder().equals(frameSequence.getFolder())) {
                framesLog.logAnimation(frameSequence, list, index, FramesLog.LogMode.APPEND, recording);
                framesLog.logSound(soundPath, recording);
                checkFrameLimits();
                return;
            }
        }
        if (auxAnimationController.isSequenceShowing() && frameSequence.getSoundFilePath() == null) {
            // frames without their own sound are logged only with the dance music
            if (danceMusicPath != null && danceMusicPath.equals(auxAnimationController.getSequenceName())) {
                // Once a dance's music is known, later frames of the same sequence append to the
                // current fragment. The first frame, shown while its dialog is up, starts a new
                // fragment instead, using the logAnimation call without a mode. If neither
                // condition holds, the frame is not logged.
                framesLog.logAnimation(frameSequence, list, index,
                        FramesLog.LogMode.APPEND, recording);
                framesLog.logSound(danceMusicPath, recording);
            } else if (auxAnimationController.isDialogShowing(frameSequence.getFolder())) {
                // lets write only the dance
                danceMusicPath = auxAnimationController.getSequenceName();
                framesLog.logAnimation(frameSequence, list, index, recording);
                framesLog.logSound(danceMusicPath, recording);
            }
            checkFrameLimits();
            return;
        }
        // Any frame outside a dance sequence clears the music, so the next dance starts a new
        // fragment.
        danceMusicPath = null;
        framesLog.logAnimation(frameSequence, list, index, recording);
        framesLog.logSound(frameSequence.getSoundFilePath(), recording);
        checkFrameLimits();
    }

    /**
     * Speaking frames are logged with the encoded speech. SPEEKING is used when the last fragment
     * has the same folder; otherwise NORMAL is used and speaking is switched on, which starts a
     * fragment.
     */
    @Override
    public void onCyclicAnimationFrameChanged(final FrameSequence frameSequence,
                               final int index,
                               final List<AnimationSprite> list) {
        if (disabled) {
            return;
        }
        if (recording) {
            Logger.verboseFormatted(TAG,
                    "onCyclicAnimationFrameChanged: type=%s, list=%s, " +
                            "index=%d, danceMusic=%b, isRecording=%b",
                    frameSequence.getFolder(),
                    frameSequence.getName(),
                    index,
                    auxAnimationController.isSequenceShowing(),
                    recording);
        }

        // An empty speech path is only logged as a warning, and the frame is still logged with it.
        String soundPath = sceneController.getEncodedAudio();
        if (StringUtils.isEmpty(soundPath)) {
            Logger.warn(TAG, "onFrameChanged: " +
                    "speech soundPath null!!!");
        }

        VideoFragment lastFragment = framesLog.getLastFragment();
        // Set before the check so that a following onFrameChanged for the same folder can append
        // to this fragment.
        currentAnimation = frameSequence.getFolder();
        if (lastFragment != null &&
                lastFragment.getFramesSets().getLast().getAnimationList().getFolder().equals(frameSequence.getFolder())) {
            // this is not the first animation in the queue
            // to happen
            framesLog.logAnimation(frameSequence, list, index, FramesLog.LogMode.SPEEKING, recording);
            framesLog.logSound(soundPath, recording);
            checkFrameLimits();
        } else {
            framesLog.logAnimation(frameSequence, list, index, FramesLog.LogMode.NORMAL, recording);
            framesLog.logSound(soundPath, recording);
            // starting video fragment
            framesLog.setSpeaking(true);
            checkFrameLimits();
        }
    }

    public FramesLog getFramesLog() {
        return framesLog;
    }

    /**
     * Only flips the flag; frames keep being logged either way, with this flag passed along to
     * FramesLog.
     */
    public void startRecording() {
        Logger.debug(TAG, "startRecording");
        recording = true;
    }

    public void stopRecording() {
        Logger.debug(TAG, "stopRecording");
        recording = false;
    }

    /**
     * Clears both limit flags so each limit can fire again for the next recording.
     */
    public void resetRecording() {
        framesLog.clear();
        limitListener.frameLimitReached = false;
        limitListener.extendedLimitReached = false;
    }

    /**
     * Acts only while recording. Because of the else-if, the extended limit fires on a later call
     * than the frame limit. For example, if the count jumps from 600 to 800, that call fires only
     * onFrameLimitReached, and the next call above 750 fires onExtendedLimitReached.
     */
    private void checkFrameLimits() {
        int framesCount = framesLog.getFramesCount();
        if (recording) {
            Logger.verboseFormatted(TAG, "framesCount = %d", framesLog.getFramesCount());

            if (framesCount > 625 && !limitListener.frameLimitReached) {
                limitListener.frameLimitReached = true;
                limitListener.onFrameLimitReached();
            } else if (framesCount > 750 && !limitListener.extendedLimitReached) {
                limitListener.extendedLimitReached = true;
                limitListener.onExtendedLimitReached();
            }
        }

    }
}
