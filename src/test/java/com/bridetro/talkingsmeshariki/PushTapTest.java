/*
 * Runs the scene, has the served pushes fetched, and delivers tapped pushes to the running
 * activity as new intents. One test waits for dialog 17, checks its story text, and checks that
 * its button puts StoreFragment in the container. The other checks the events recorded in
 * bf.handed for two plain pushes. tearDown pops the back stack before stopping the scene and
 * relies on both fields having been set by the test.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.animation.RunningScene;
import com.bridetro.talkingsmeshariki.animations.StoreFragment;
import com.bridetro.talkingsmeshariki.push.PushServiceTest;
import com.google.analytics.tracking.android.bf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Served pushes tapped while the scene runs: each is tracked as itself, and the magazine push shows
 * its story in the story dialog, whose button opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    private RunningScene scene;
    private TalkingSmesharikiActivity activity;

    @After
    public void tearDown() {
        // the user leaves the store before the app closes
        while (activity.getSupportFragmentManager().popBackStackImmediate()) ;
        scene.stop();
    }

    @Test
    public void aMagazinePushShowsItsStoryWhoseButtonOpensTheStore() throws Exception {
        scene = new RunningScene().start();
        activity = scene.activity;
        // Only the magazine test counts down the microphone latch and waits for the scene to
        // start; the plain push test does neither.
        scene.microphone.countDown();
        scene.waitFor(30000, activity::isSceneStarted);
        PushServiceTest.fetchPushes();

        scene.controller.newIntent(PushServiceTest.tap("magazine"));
        scene.waitFor(10000, () -> Integer.valueOf(17).equals(shadowOf(activity).getLastShownDialogId()));
        Dialog story = ShadowDialog.getLatestDialog();
        assertEquals("A new story", ((TextView) story.findViewById(R.id.story_text)).getText().toString());

        story.findViewById(R.id.story_open).performClick();
        scene.waitFor(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoreFragment);
    }

    @Test
    public void eachPlainPushTappedIsTrackedAsItself() throws Exception {
        scene = new RunningScene().start();
        activity = scene.activity;
        PushServiceTest.fetchPushes();
        // Cleared after the fetch, so only events from the taps remain.
        bf.handed.clear();

        scene.controller.newIntent(PushServiceTest.tap("welcome"));
        scene.controller.newIntent(PushServiceTest.tap("news"));
        // Both taps must be tracked, each under its own name.
        scene.waitFor(10000, () -> bf.handed.contains("event Push|tap|Push_tap: welcome|0")
                && bf.handed.contains("event Push|tap|Push_tap: news|0"));
    }
}
