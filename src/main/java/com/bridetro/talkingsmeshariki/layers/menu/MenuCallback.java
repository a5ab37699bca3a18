package com.bridetro.talkingsmeshariki.layers.menu;

/**
 * start starts a dialog and finish ends it. isFinished false means it is still running.
 */
interface MenuCallback {
    boolean isFinished();
    boolean hasAnimation(final String animationCode);
    void finish();
    void start();
}
