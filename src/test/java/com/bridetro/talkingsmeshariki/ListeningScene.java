package com.bridetro.talkingsmeshariki;

import com.bridetro.talkingsmeshariki.animation.AnimationState;
import com.bridetro.talkingsmeshariki.animation.AnimationStateListener;
import com.bridetro.talkingsmeshariki.animation.RunningScene;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running scene on the placeholder content, hearing the test's microphone, with every scene
 * state noted in order.
 */
final class ListeningScene {
    final Microphone microphone = new Microphone();
    final List<AnimationState> states = new CopyOnWriteArrayList<AnimationState>();
    final RunningScene running = new RunningScene();
    TalkingSmesharikiActivity activity;

    ListeningScene start() throws Exception {
        running.start();
        activity = running.activity;
        final AnimationStateListener scene = activity.scene;
        running.scene.setStateListener(new AnimationStateListener() {
            @Override
            public void onStateChanged(AnimationState state) {
                states.add(state);
                scene.onStateChanged(state);
            }

            @Override
            public void onStateChangedWithFlag(AnimationState state, boolean flag) {
                scene.onStateChangedWithFlag(state, flag);
            }
        });
        ShadowAudioRecord.setSource(microphone);
        running.microphone.countDown();
        waitFor(30000, activity::isSceneStarted);
        return this;
    }

    void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        running.waitFor(timeoutMillis, condition);
    }

    /** Waits until the greeting is over and the recorder has had time to listen again. */
    void waitUntilListening() throws Exception {
        waitFor(30000, () -> !states.isEmpty() && states.get(states.size() - 1) == AnimationState.IDLE);
        pause(1000);
    }

    /** Lets the scene run for a while, as between a user's taps. */
    void pause(long millis) throws Exception {
        final long until = System.currentTimeMillis() + millis;
        waitFor(millis + 5000, () -> System.currentTimeMillis() > until);
    }

    /** A dialog over the scene takes the window's focus on a device, and gives it back when it goes. */
    void focus(boolean hasFocus) throws Exception {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(hasFocus);
        pause(300);
    }

    void stop() {
        running.stop();
    }
}
