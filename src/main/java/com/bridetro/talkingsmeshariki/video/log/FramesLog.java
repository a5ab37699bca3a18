/*
 * Keeps an ordered log of played animation frames as video fragments, each holding frames sets
 * plus an optional sound path and a speaking flag; GenerateVideoTask takes such fragments as
 * input. logAnimation decides, per mode, whether a frame extends the last fragment or starts a new
 * one, and it can discard older fragments when a new one starts. logSound and setSpeaking only
 * touch the last fragment, so they have effect only after a logAnimation call has created one.
 * getFramesCount totals the logged frames.
 */
package com.bridetro.talkingsmeshariki.video.log;

import com.bridetro.recording.FrameRecorder;
import com.bridetro.talkingsmeshariki.animation.AnimationSprite;
import com.bridetro.talkingsmeshariki.animation.FrameSequence;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public class FramesLog {
    private static final String TAG = FrameRecorder.TAG;
    /**
     * Oldest first; the last element is the fragment currently being extended. Every fragment
     * added by logAnimation gets a frames set straight away, so its frames sets are never empty
     * when getLast is called on them.
     */
    private LinkedList<VideoFragment> mFragments = new LinkedList<VideoFragment>();

    public enum LogMode {NORMAL, APPEND, SPEEKING, FORCE_CREATE}

    /**
     * The first sound logged for a fragment wins: later calls leave an existing path untouched,
     * and alreadyPlaying only decides whether a verbose line is written. With no fragment logged
     * yet, the sound is dropped.
     */
    public void logSound(String soundPath, boolean alreadyPlaying) {
        if (!mFragments.isEmpty()) {
            VideoFragment lastFragment = mFragments.getLast();
            if (lastFragment.getSoundPath() != null) {
                if (alreadyPlaying) {
                    Logger.verbose(TAG, "logSound: sound path already set");
                }
            }
            else {
                lastFragment.setSoundPath(soundPath);
                if (alreadyPlaying) {
                    Logger.verboseFormatted(TAG, "logSound: soundPath=%s, lastFrameSetItem.animationType=%s", soundPath, mFragments.getLast().getFramesSets().getLast().getAnimationList().getFolder());
                }
            }
        }
    }

    public void setSpeaking(boolean isSpeaking) {
        if (!mFragments.isEmpty()) {
            mFragments.getLast().setSpeaking(isSpeaking);
        }
    }

    /**
     * Logs animation started on specific frame
     *
     * @param animFrames   frames of the animation
     * @param firstFrameNo the first frame No
     */
    public void logAnimation(FrameSequence animFrames, List<AnimationSprite> animLayers, int firstFrameNo, LogMode mode, boolean isAlreadyPlaying) {
        // A start frame past the end of the sequence is ignored; with a frame count of 10, frame
        // 11 is rejected but 10 is accepted.
        if (animFrames == null || animFrames.getFrameCount() < firstFrameNo) {
            return;
        }

        VideoFragment videoFragment = null;

        if (!mFragments.isEmpty()) {
            videoFragment = mFragments.getLast();
        }

        if (videoFragment != null) {
            boolean canCreateVideoFragment = false;
            // NORMAL opens a new fragment when the last frames set cannot continue. For example,
            // if the same animation's set ended at 4, frame 5 continues it, but frame 3 or a
            // different animation starts afresh. SPEEKING adds to the last fragment and returns
            // without creating one. When no fragment exists yet, no case runs and a new fragment
            // is created below.
            switch (mode) {
                case NORMAL:
                    FramesSet framesSet = videoFragment.getFramesSets().getLast();
                    canCreateVideoFragment = !framesSet.canBeAppendedBy(animFrames, firstFrameNo);
                    break;
                case APPEND:
                    canCreateVideoFragment = false;
                    break;
                case FORCE_CREATE:
                    canCreateVideoFragment = true;
                    break;
                case SPEEKING:
                    videoFragment.appendFramesSet(animFrames, animLayers, firstFrameNo);
                    return;
            }
            if (canCreateVideoFragment) {
                videoFragment = null;
            }
        }

        if (videoFragment == null) {
            Logger.verbose(TAG, "logAnimation: adding new fragment");
            videoFragment = new VideoFragment();
            // Unless the animation was already playing, all earlier fragments are discarded, so
            // the log then holds only this new fragment.
            if (!isAlreadyPlaying) {
                Logger.verbose(TAG, "logAnimation: removing previous fragment");
                mFragments.clear();
            }
            mFragments.add(videoFragment);
        }

        videoFragment.appendFramesSet(animFrames, animLayers, firstFrameNo);
    }

    public VideoFragment getLastFragment() {
        if (mFragments.isEmpty()) {
            return null;
        }
        else {
            return mFragments.getLast();
        }
    }

    /**
     * Logs animation started on specific frame
     *
     * @param animFrames   frames of the animation
     * @param firstFrameNo the first frame No
     */
    public void logAnimation(FrameSequence animFrames, List<AnimationSprite> animLayers, int firstFrameNo, boolean isAlreadyPlaying) {
        logAnimation(animFrames, animLayers, firstFrameNo, LogMode.NORMAL, isAlreadyPlaying);
    }

    public void clear() {
        mFragments.clear();
    }

    public void dump() {
        Logger.debug(TAG, "Fragments dump");
        for (VideoFragment fragment : mFragments) {
            Logger.debugFormatted(TAG, "    Fragment (sound file [%s], %d framesets, isSpeaking=%b)", fragment.getSoundPath(), fragment.getFramesSets().size(), fragment.isSpeaking());
            for (FramesSet framesSet : fragment.getFramesSets()) {
                Logger.debugFormatted(TAG, "        FramesSet: %s", framesSet.dump());
            }
        }
    }

    public LinkedList<VideoFragment> getVideoFragments() {
        return mFragments;
    }

    public int getFramesCount() {
        int result = 0;
        if (mFragments != null) {
            for (VideoFragment fragment : mFragments) {
                int fragmentFrames = fragment.getFramesCount();
                // speaking fragments count only half of their frames
                if (fragment.isSpeaking()) {
                    // Integer division rounds down, so a speaking fragment of 7 frames counts 3.
                    fragmentFrames /=2;
                }
                result += fragmentFrames;
            }
        }
        return result;
    }
}
