/*
 * Runnable that quits the looper of whatever thread runs it; LooperThread posts it to its own
 * handler.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.os.Looper;

class QuitLooperRunnable implements Runnable {

    final LooperThread looperThread;

    QuitLooperRunnable(LooperThread looperThread) {
        this.looperThread = looperThread;
    }

    @Override
    public void run() {
        Looper.myLooper().quit();
    }
}
