package com.bridetro.talkingsmeshariki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.animation.AnimationState;
import com.bridetro.talkingsmeshariki.animation.AnimationStateListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scene as a user finds it: the content installed from the stand-in server on a first start,
 * then the next start with the noise calibrated, the microphone listening and every scene state
 * noted in order.
 */
final class InstalledScene {
    final Microphone microphone = new Microphone();
    final List<AnimationState> states = new CopyOnWriteArrayList<AnimationState>();
    ActivityController<TalkingSmesharikiActivity> controller;
    TalkingSmesharikiActivity activity;
    private ContentServer server;

    InstalledScene start() throws Exception {
        AppStart.forgetSingletons();
        AppStart.pauseTasks();
        server = ContentServer.start();
        ShadowAudioRecord.setSource(microphone);
        ActivityController<TalkingSmesharikiActivity> first = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        AppStart.waitFor(60000, first.get()::isFinishing);
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        first.pause().stop().destroy();
        controller = Robolectric.buildActivity(TalkingSmesharikiActivity.class, next).setup();
        activity = controller.get();
        final AnimationStateListener scene = activity.scene;
        activity.renderer.setStateListener(new AnimationStateListener() {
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
        AppStart.waitFor(30000, activity::isSceneStarted);
        return this;
    }

    /** Waits until the scene has gone back to idle and the recorder has had time to resume. */
    void waitUntilListening() throws Exception {
        AppStart.waitFor(30000, () -> !activity.renderer.isTalking() && !states.isEmpty()
                && states.get(states.size() - 1) == AnimationState.IDLE);
        long until = System.currentTimeMillis() + 1000;
        AppStart.waitFor(5000, () -> System.currentTimeMillis() > until);
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
        server.stop();
    }
}
