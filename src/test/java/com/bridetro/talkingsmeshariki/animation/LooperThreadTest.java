/*
 * Checks that startAndWait returns when the looper thread is ready before the caller begins
 * waiting. The overridden start spins until handler is set and then sleeps 100 ms so the ready
 * signal comes before the wait. The call runs on a daemon thread joined for at most 5 seconds, so
 * a blocked call fails the test instead of hanging it.
 */
package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    @Test
    public void startAndWaitReturnsWhenTheLooperWasReadyBeforeTheWait() throws Exception {
        final LooperThread looper = new LooperThread("ready first") {
            @Override
            public void start() {
                super.start();
                // the new thread creates its handler and signals before the caller waits
                while (handler == null) {
                    Thread.yield();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        Thread caller = new Thread(looper::startAndWait);
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse("startAndWait still blocked", caller.isAlive());
        looper.quitLooper();
    }
}
