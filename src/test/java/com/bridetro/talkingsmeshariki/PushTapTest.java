package com.bridetro.talkingsmeshariki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.animation.RunningScene;
import com.bridetro.talkingsmeshariki.animations.StoreFragment;
import com.bridetro.talkingsmeshariki.push.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A served magazine push tapped while the scene runs shows the story dialog, whose button opens the
 * store.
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
    public void aMagazinePushShowsTheStoryWhoseButtonOpensTheStore() throws Exception {
        scene = new RunningScene().start();
        activity = scene.activity;
        scene.microphone.countDown();
        scene.waitFor(30000, activity::isSceneStarted);
        final String tag = "com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX.magazine";
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PushService.class, PushService.createGetPushesIntent(activity)).create().startCommand(0, 1);
        scene.waitFor(10000, () -> shadowOf(notifications).getNotification(tag, 1) != null);
        Notification magazine = shadowOf(notifications).getNotification(tag, 1);

        magazine.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        scene.controller.newIntent(tap);
        scene.waitFor(10000, () -> Integer.valueOf(17).equals(shadowOf(activity).getLastShownDialogId()));
        Dialog story = ShadowDialog.getLatestDialog();

        story.findViewById(R.id.story_open).performClick();
        scene.waitFor(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoreFragment);
    }
}
