/*
 * Runs DownloadService end to end against a local ContentServer and follows its progress through
 * the status broadcasts it sends. AsyncTask work goes to a paused executor, and Robolectric only
 * collects started-service intents. waitFor therefore keeps running the queued tasks, handing
 * pending intents to the one service instance and idling the main looper until a condition on the
 * recorded events holds. The tests cover installing a utensil and an animation, queuing a second
 * request behind the first, cancelling one file download from its notification, replacing a
 * partial file when the server ignores a range, and a failing server.
 */
package com.bridetro.talkingsmeshariki.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.layers.menu.SharedStatus;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.utils.Flavor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Each tag is both the category of its status broadcasts and the key in ActiveDownloads that
     * tearDown removes.
     */
    private static final String HAT = "utensil_hat";
    private static final String SPIN = "animation_spin";
    private static final String CARTOON_1 = "downloads.cartoons.1";
    private static final String CARTOON_2 = "downloads.cartoons.2";

    /** Background tasks (AsyncTask) run only when a wait runs them, so each step can be seen. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ContentServer server;
    private Application app;
    private DownloadService service;
    /**
     * Increases by one for each intent delivered to onStartCommand, giving every start its own id
     * as the system would.
     */
    private int startId;
    /** "tag:status" in the order the status broadcasts arrived. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the catalog holds the application of the test that made it
        Field instance = ProductCatalog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Must be set before any download starts; otherwise AsyncTasks would run on the real
        // executor and the waits could not step through each stage.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // This one instance receives every intent in the test, so queued downloads share its
        // state.
        service = Robolectric.buildService(DownloadService.class).create().get();
        listen();
    }

    @After
    public void tearDown() {
        server.stop();
        for (String tag : new String[] {HAT, SPIN, CARTOON_1, CARTOON_2}) {
            // ActiveDownloads is a process-wide singleton, so tags left in it would carry over
            // into later tests.
            ActiveDownloads.getInstance().removeTag(tag);
        }
    }

    @Test
    public void utensilAndAnimationInstallFromTheServer() throws Exception {
        UtensilManager utensils = new UtensilManager(app);
        Utensil hat = utensils.findByName("hat");
        DownloadService.startDownload(HAT, new String[] {hat.getUrl()}, app);
        // finish is the last status awaited for a tag; the install checks that follow rely on it.
        waitFor(() -> events.contains(HAT + ":finish"));
        assertTrue(new UtensilManager(app).isInstalled(hat));
        assertTrue(new File(app.getExternalFilesDir(null), "animations/utensils/hat").isDirectory());

        DownloadService.startDownload(SPIN, new String[] {spinUrl()}, app);
        waitFor(() -> events.contains(SPIN + ":finish"));
        assertTrue(new SharedStatus(app).hasFlag("spin"));
        assertTrue(new File(app.getExternalFilesDir(null), "animations/skins/classic/spin").isDirectory());
        assertFalse(events.contains(HAT + ":error") || events.contains(SPIN + ":error"));
    }

    @Test
    public void secondRequestWaitsForTheFirst() throws Exception {
        DownloadService.startDownload(HAT, new String[] {new UtensilManager(app).findByName("hat").getUrl()}, app);
        DownloadService.startDownload(SPIN, new String[] {spinUrl()}, app);
        waitFor(() -> events.contains(SPIN + ":finish"));
        // The first SPIN status must be waiting, and no SPIN downloading or unpacking status may
        // come before HAT finishes.
        int firstEnds = events.indexOf(HAT + ":finish");
        assertEquals(SPIN + ":waiting", events.stream().filter(e -> e.startsWith(SPIN)).findFirst().get());
        assertTrue(firstEnds >= 0);
        for (int i = 0; i < firstEnds; i++) {
            assertFalse(events.get(i), events.get(i).matches(SPIN + ":(downloading|unpacking)"));
        }
    }

    @Test
    public void cancelFromANotificationStopsThatDownloadOnly() throws Exception {
        DownloadService.startDownload(HAT, new String[] {new UtensilManager(app).findByName("hat").getUrl()}, app);
        DownloadService.startFileDownload(CARTOON_1, "http://media.example/3dcartoons/sVideo/1.mp4", app,
                new File(app.getExternalFilesDir(null), "1.mp4").getPath(), "Episode 1");
        DownloadService.startFileDownload(CARTOON_2, "http://media.example/3dcartoons/sVideo/2.mp4", app,
                new File(app.getExternalFilesDir(null), "2.mp4").getPath(), "Episode 2");
        // Both file downloads and the hat download are delivered before the cartoon notification
        // is looked up.
        deliverStartedIntents();
        // The notification is looked up by the download tag and the id 333.
        Notification first = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(CARTOON_1, 333);
        // The RemoteViews are inflated into a throwaway parent so that a click on the cancel
        // button can be performed.
        first.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.cancel_button).performClick();

        waitFor(() -> events.contains(CARTOON_2 + ":finish"));
        assertTrue(events.contains(CARTOON_1 + ":cancel"));
        assertFalse(events.contains(CARTOON_2 + ":cancel"));
        assertFalse(new File(app.getExternalFilesDir(null), "1.mp4").exists());
        // The second episode must be complete on disk at the 1071 bytes expected of the served
        // file.
        assertEquals(1071, new File(app.getExternalFilesDir(null), "2.mp4").length());
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileReplacesThePart() throws Exception {
        File video = new File(app.getExternalFilesDir(null), "1.mp4");
        // A 100-byte zero-filled part is left on disk, and ignoreNextRange makes the server send
        // the whole file in answer to the next range request.
        Files.write(video.toPath(), new byte[100]);
        server.ignoreNextRange();
        DownloadService.startFileDownload(CARTOON_1, "http://media.example/3dcartoons/sVideo/1.mp4", app,
                video.getPath(), "Episode 1");
        waitFor(() -> events.contains(CARTOON_1 + ":finish"));
        // The result is compared with the file the server serves, so a copy with the old part left
        // in front or behind would fail.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/3dcartoons/sVideo/1.mp4").toPath()),
                Files.readAllBytes(video.toPath()));
    }

    @Test
    public void serverErrorEndsInErrorStatusAndToast() throws Exception {
        server.setFailing(true);
        DownloadService.startDownload(HAT, new String[] {new UtensilManager(app).findByName("hat").getUrl()}, app);
        waitFor(() -> events.contains(HAT + ":error"));
        // The toast names the product through its store string, inside the cannot-download format.
        assertEquals(app.getString(R.string.format_cannot_download, app.getString(R.string.store_product_hat)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new UtensilManager(app).isInstalled(new UtensilManager(app).findByName("hat")));
    }

    /** The download URL the animation pager gives for "spin" in the default skin. */
    private String spinUrl() {
        List<String> names = Arrays.asList(app.getResources().getStringArray(R.array.common_all_animations_names));
        // "testdomain" in the resource URL becomes the build flavor, and the %s then takes the
        // skin name, here "classic".
        String pattern = app.getResources().getStringArray(R.array.all_animations_base_urls)[names.indexOf("spin")]
                .replace("testdomain", Flavor.flavor());
        return String.format(pattern, "classic");
    }

    /** Records each status broadcast by the tag it carries as its category. */
    private void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("DownloadService.DOWNLOAD_STATUS_EXTRA");
                // The first category carries the tag, and the status loses its "status_" prefix,
                // so "status_finish" is recorded as "finish".
                events.add(intent.getCategories().iterator().next() + ":" + status.replace("status_", ""));
            }
        }, new IntentFilter("com.bridetro.talkingsmeshariki.download.DownloadService.ON_DOWNLOAD_STATUS"));
    }

    /** Hands the service the intents started for it, as the system would. */
    private void deliverStartedIntents() {
        tasks.runAll();
        Intent intent;
        // Drains every started service; intents for other components are taken off the queue and
        // dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Idling afterwards delivers the status broadcasts and toasts posted while the tasks and
        // commands ran.
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds, failing with the events seen so far; the condition is checked
        // after each round of delivery.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverStartedIntents();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
