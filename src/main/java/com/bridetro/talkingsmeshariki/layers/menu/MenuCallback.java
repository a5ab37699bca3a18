package com.bridetro.talkingsmeshariki.layers.menu;

/**
 * onHide starts a dialog and onShow ends it. isEnabled false means it is still running.
 */
interface MenuCallback {
    boolean isEnabled();
    boolean isInstalled(final String checkName);
    void onShow();
    void onHide();
}
