/*
 * Exercises the main activity's first-run install against a local content server. setUp resets the
 * app singletons, pauses background tasks, starts the server and installs a microphone source
 * before each test, and tearDown clears the audio source and stops the server. installView finds
 * the install fragment's view. waitForRestart waits for the activity to finish, checks that it
 * restarted itself, and destroys it. The tests cover an install followed by a second start, an
 * install finishing while the activity is stopped, and a failed download followed by a retry.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.install.InstallManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TalkingSmesharikiActivityTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.forgetSingletons();
        AppStart.pauseTasks();
        server = ContentServer.start();
        AppStart.microphone();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    /**
     * Only valid while the install fragment is attached; otherwise findFragmentByTag returns null
     * and getView throws.
     */
    private static View installView(TalkingSmesharikiActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("InstallDialogFragment").getView();
    }

    /** Waits for the install to end in the activity restarting itself, and returns that intent. */
    private static Intent waitForRestart(ActivityController<TalkingSmesharikiActivity> controller) throws Exception {
        TalkingSmesharikiActivity activity = controller.get();
        // The install ends with the activity finishing itself, so isFinishing is polled for up to
        // 60 seconds.
        AppStart.waitFor(60000, activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalkingSmesharikiActivity.class.getName(), next.getComponent().getClassName());
        // The finished activity is taken through its remaining lifecycle so it does not outlive
        // the test.
        controller.pause().stop().destroy();
        return next;
    }

    @Test
    public void firstStartInstallsAndNextStartStartsTheScene() throws Exception {
        ActivityController<TalkingSmesharikiActivity> first = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        TalkingSmesharikiActivity activity = first.get();
        View install = installView(activity);
        assertEquals(View.GONE, install.findViewById(R.id.install_retry).getVisibility());
        // Before any progress arrives, the message is the downloading text formatted with 0.
        assertEquals(activity.getString(R.string.install_downloading, 0), ((TextView) install.findViewById(R.id.install_message)).getText().toString());

        Intent next = waitForRestart(first);
        assertTrue(InstallManager.getInstance(activity).isInstalled());
        assertFalse("archive removed after unpacking", InstallManager.getInstance(activity).hasDownloadedArchive());
        // The unpacked content must include the sound listing under the external files dir.
        assertTrue(new File(activity.getExternalFilesDir(null), activity.getString(R.string.sound_listing)).isFile());

        // The second start uses the restart intent, as the platform would deliver it.
        ActivityController<TalkingSmesharikiActivity> second = Robolectric.buildActivity(TalkingSmesharikiActivity.class, next).setup();
        TalkingSmesharikiActivity scene = second.get();
        // Once installed, no install fragment is added and the scene starts instead.
        assertEquals(null, scene.getSupportFragmentManager().findFragmentByTag("InstallDialogFragment"));
        AppStart.waitFor(30000, scene::isSceneStarted);
        assertEquals(View.GONE, scene.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, scene.findViewById(R.id.loadedLabel).getVisibility());
        assertEquals(View.VISIBLE, scene.findViewById(R.id.backBtn).getVisibility());
        assertEquals(View.VISIBLE, scene.findViewById(R.id.mascot_animations_dialog).getVisibility());
        // The animations menu counts as filled when it has at least one child view.
        assertTrue("menu filled", ((ViewGroup) scene.findViewById(R.id.mascot_animations_dialog_linear)).getChildCount() > 0);
        second.pause().stop().destroy();
    }

    @Test
    public void installFinishedWhileStoppedRestartsOnReturn() throws Exception {
        ActivityController<TalkingSmesharikiActivity> first = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        TalkingSmesharikiActivity activity = first.get();
        // Stopped before the install can finish, so the completion arrives while the activity is
        // in the background.
        first.pause().stop();
        AppStart.waitFor(60000, () -> InstallManager.getInstance(activity).isInstalled());

        // the activity comes back to a scene it never built
        first.restart().resume();
        // Resuming after a background install finishes the activity and starts a new one instead
        // of building the scene.
        assertTrue(activity.isFinishing());
        assertEquals(TalkingSmesharikiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        first.pause().stop().destroy();
    }

    @Test
    public void failedDownloadShowsErrorAndRetryInstalls() throws Exception {
        // The server fails every download until this is set back to false.
        server.setFailing(true);
        ActivityController<TalkingSmesharikiActivity> first = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        TalkingSmesharikiActivity activity = first.get();
        View retry = installView(activity).findViewById(R.id.install_retry);
        // On failure the retry button shows and the progress view hides.
        AppStart.waitFor(60000, () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, installView(activity).findViewById(R.id.install_progress).getVisibility());
        assertFalse(InstallManager.getInstance(activity).isInstalled());

        server.setFailing(false);
        retry.performClick();
        // Clicking retry hides the button at once, and the new download then ends in a restart.
        assertEquals(View.GONE, retry.getVisibility());
        waitForRestart(first);
        assertTrue(InstallManager.getInstance(activity).isInstalled());
    }
}
