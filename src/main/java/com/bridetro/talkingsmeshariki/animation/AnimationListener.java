package com.bridetro.talkingsmeshariki.animation;

import java.util.List;

/**
 * Notifications at the start and end of a frame sequence, with its sprites.
 */
public interface AnimationListener {

    void onAnimationStart(FrameSequence frameSequence, int index, List<AnimationSprite> sprites);
    void onAnimationEnd(FrameSequence frameSequence, int frame, List<AnimationSprite> sprites);
}
