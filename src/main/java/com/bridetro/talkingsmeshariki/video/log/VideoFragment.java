/*
 * Groups the frames sets logged for one stretch of video, in order, along with its sound path and
 * speaking flag. appendFramesSet either extends the last set to a new frame or starts a new set,
 * and the count methods sum over all sets.
 */
package com.bridetro.talkingsmeshariki.video.log;

import com.bridetro.talkingsmeshariki.animation.AnimationSprite;
import com.bridetro.talkingsmeshariki.animation.FrameSequence;

import java.util.LinkedList;
import java.util.List;

public class VideoFragment {
    private String mSoundPath;
    private LinkedList<FramesSet> mFramesSets = new LinkedList<FramesSet>();
    private boolean mIsSpeaking;

    public void setSoundPath(String soundPath) {
        mSoundPath = soundPath;
    }

    public String getSoundPath() {
        return mSoundPath;
    }

    public LinkedList<FramesSet> getFramesSets() {
        return mFramesSets;
    }

    public FramesSet[] getFramesSetsArray() {
        return mFramesSets.toArray(new FramesSet[0]);
    }

    public int getStartFrameIndex() {
        // An empty fragment reports 0.
        return mFramesSets.isEmpty() ? 0 : mFramesSets.getFirst().getStartFrameIndex();
    }

    public int getFramesCount() {
        int result = 0;
        for (FramesSet framesSet : mFramesSets) {
            // Ranges are inclusive and gaps count, so a set from 3 to 7 adds 5 even if only frames
            // 3 and 7 were logged.
            result += framesSet.getFinishFrameIndex() - framesSet.getStartFrameIndex() + 1;
        }

        return result;
    }

    public int getFullAnimationFramesCount() {
        int result = 0;
        for (FramesSet framesSet : mFramesSets) {
            result += framesSet.getFullAnimationFramesCount();
        }
        return result;
    }

    public void appendFramesSet(FrameSequence animFrames, List<AnimationSprite> animLayers, int firstFrameNo) {
        FramesSet framesSet = null;
        if (!mFramesSets.isEmpty()) {
            framesSet = mFramesSets.getLast();
            // Frames from the speaking folder never extend a set, so each one gets its own
            // single-frame set.
            if (!framesSet.canBeAppendedBy(animFrames, firstFrameNo) || animFrames.getFolder().equals("speaking")) {
                framesSet = null;
            }
        }

        if (framesSet == null) {
            framesSet = new FramesSet(animFrames, animLayers, firstFrameNo);
            mFramesSets.add(framesSet);
        }

        // Moves the end to this frame. For a new set the end already equals the start, so the set
        // covers one frame.
        framesSet.setFinishFrameIndex(firstFrameNo);
    }

    public void setSpeaking(boolean isSpeaking) {
        mIsSpeaking = isSpeaking;
    }

    public boolean isSpeaking() {
        return mIsSpeaking;
    }
}
