package com.bridetro.talkingsmeshariki.layers.menu;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.utils.Logger;

/**
 * Speaks one code when the menu hides; it is always enabled and never reports a code as installed.
 */
public class SingleAnimation implements MenuCallback {
    private PlaybackHandler engine;
    private static final String TAG;
    private String animationCode;

    static {
        TAG = SingleAnimation.class.getSimpleName();
    }

    public SingleAnimation(PlaybackHandler animationEngine, String animationCode) {
        super();
        this.engine = animationEngine;
        this.animationCode = animationCode;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onShow() {
        Logger.verbose(SingleAnimation.TAG, "finish");
    }

    @Override
    public void onHide() {
        Logger.verbose(SingleAnimation.TAG, "start");
        this.engine.speak(this.animationCode);
    }

    @Override
    public boolean isInstalled(String code) {
        return false;
    }
}
