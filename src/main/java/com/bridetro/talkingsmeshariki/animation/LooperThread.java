/*
 * Thread that owns an Android Looper and exposes a Handler bound to it. startAndWait blocks the
 * caller until run has prepared the looper and created the handler through createHandler, which
 * subclasses override.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LooperThread extends Thread {
    private String TAG = LooperThread.class.getSimpleName();
    protected Handler handler;
    public LooperThread(String name) {
        super(name);
    }
    public void startAndWait() {
        this.start();
        synchronized (this) {
            try {
                // The loop guards against spurious wakeups. If the wait is interrupted, the method
                // returns and handler may still be null.
                while (this.handler == null) {
                    this.wait();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "unable to wait looper");
            }
        }
    }
    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare so it binds to this thread's looper.
        this.handler = this.createHandler();
        synchronized (this) {
            this.notify();
        }
        Looper.loop();
    }
    public void quitLooper() {
        if (this.handler != null) {
            // Posted at the front of the queue, so the quit runs before messages that are already
            // waiting.
            handler.postAtFrontOfQueue(new QuitLooperRunnable(this));
        }
    }
    protected static final int MSG_LOAD_FRAME = 1;
    protected static final int MSG_RELEASE_FRAME_POOL = 2;
    protected Handler createHandler() {
        return new Handler();
    }
}
