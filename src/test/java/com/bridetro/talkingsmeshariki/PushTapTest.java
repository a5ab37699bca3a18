package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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

    private final InstalledScene scene = new InstalledScene();

    @After
    public void tearDown() {
        scene.stop();
    }

    @Test
    public void aMagazinePushShowsTheStoryWhoseButtonOpensTheStore() throws Exception {
        scene.start();
        final TalkingSmesharikiActivity activity = scene.activity;
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PushService.class, PushService.createGetPushesIntent(activity)).create().startCommand(0, 1);
        AppStart.waitFor(10000, () -> shadowOf(notifications).getNotification(
                "com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX.magazine", 1) != null);
        Notification magazine = shadowOf(notifications).getNotification(
                "com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX.magazine", 1);

        magazine.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        scene.controller.newIntent(tap);
        AppStart.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog story = ShadowDialog.getLatestDialog();

        story.findViewById(R.id.story_open).performClick();
        AppStart.waitFor(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoreFragment);
        assertTrue(!story.isShowing());
    }
}
