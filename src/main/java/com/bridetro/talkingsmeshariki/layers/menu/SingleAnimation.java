/*
 * Wraps a single animation code as a menu callback: start passes the stored code to the playback
 * handler's speak, while the remaining methods return fixed answers, so nothing is scheduled or
 * tracked between calls.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.utils.Logger;

/**
 * Speaks one code when started; it is always finished and never reports having a code.
 */
public class SingleAnimation implements MenuCallback {
    private PlaybackHandler engine;
    private static final String TAG;
    private String animationCode;

    static {
        TAG = SingleAnimation.class.getSimpleName();
    }

    /**
     * Neither argument is checked here; a null engine surfaces only when start calls speak.
     */
    public SingleAnimation(PlaybackHandler animationEngine, String animationCode) {
        super();
        this.engine = animationEngine;
        this.animationCode = animationCode;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void finish() {
        // Nothing is scheduled, so finish has nothing to cancel.
        Logger.verbose(SingleAnimation.TAG, "finish");
    }

    @Override
    public void start() {
        Logger.verbose(SingleAnimation.TAG, "start");
        this.engine.speak(this.animationCode);
    }

    @Override
    public boolean hasAnimation(String code) {
        return false;
    }
}
