package com.bridetro.talkingsmeshariki.animation;

import java.util.List;

/**
 * Notified of each frame a sequence steps to, with its sprites; the cyclic call is made while talking.
 */
public interface AnimationListener {

    void onFrameChanged(FrameSequence frameSequence, int index, List<AnimationSprite> sprites);
    void onCyclicAnimationFrameChanged(FrameSequence frameSequence, int frame, List<AnimationSprite> sprites);
}
