/*
 * Posted by AnimationSequence to step to its next animation on the handler's thread. Each run
 * plays one code, and launchNextAnimation posts another run while more codes remain.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import com.bridetro.talkingsmeshariki.utils.Logger;

class AdvanceRunnable implements Runnable {
    final AnimationSequence sequence;

    AdvanceRunnable(AnimationSequence animationSequence) {
        super();
        this.sequence = animationSequence;

    }

    @Override
    public void run() {
        Logger.debugFormatted(AnimationSequence.TAG, "run: animationCodes.size=%d", sequence.animationCodes.size());
        this.sequence.launchNextAnimation();
    }
}
