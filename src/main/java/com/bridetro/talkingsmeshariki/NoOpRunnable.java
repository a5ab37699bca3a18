/*
 * Runnable whose run method does nothing; it only stores the activity passed to it.
 */
package com.bridetro.talkingsmeshariki;

class NoOpRunnable implements Runnable {

    final TalkingSmesharikiActivity activity;

    NoOpRunnable(TalkingSmesharikiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // No-op
    }
    
}
