/*
 * Opens the cartoons screen from the main screen's extra menu and checks its list from the content
 * server and the restore prompt with its outcomes. It also checks failure alerts, saving state on
 * exit, and a download followed by playback. Unlike the RunningScene tests, setup runs the install
 * itself: it routes AsyncTask to a paused executor, starts the server, builds a DownloadService,
 * installs the content and waits until installation is idle, and only then builds the activity.
 * Nothing runs in the background by itself: each waitFor round runs queued tasks, hands started
 * service intents to their services and idles the main looper.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.AppStart;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.install.InstallManager;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

import net.wellevo.lib.DonateServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CartoonsScreenTest {

    /** Background tasks (AsyncTask) run only when a wait runs them, so each step can be seen. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ContentServer server;
    private Application app;
    private ActivityController<TalkingSmesharikiActivity> controller;
    private TalkingSmesharikiActivity activity;
    /**
     * One DownloadService instance receives every download intent, with startId counting up from
     * 1.
     */
    private DownloadService downloadService;
    private int startId;

    @Before
    public void startTheScene() throws Exception {
        AppStart.forgetSingletons();
        // From here on, AsyncTask work waits in tasks until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        AppStart.microphone();
        // Created before the install, so deliverStartedIntents can already hand it download
        // intents during the first wait.
        downloadService = Robolectric.buildService(DownloadService.class).create().get();
        InstallManager.getInstance(app).startInstallation(false);
        // Both the installed flag and the IDLE state must hold before the activity is built.
        waitFor(() -> InstallManager.getInstance(app).isInstalled() && InstallManager.getInstance(app).getState() == InstallState.IDLE);
        controller = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        activity = controller.get();
        waitFor(activity::isSceneStarted);
        // Drops the services started so far, so the queue holds only intents started by the test
        // itself.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // controller is null after the test that destroys the activity itself, which skips closing
        // and destroying it again.
        if (controller != null) {
            // the user closes the cartoons screen, then leaves
            View close = activity.findViewById(R.id.btnClose);
            // btnClose exists only while the cartoons screen is shown.
            if (close != null) {
                close.performClick();
                ShadowLooper.idleMainLooper();
            }
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    @Test
    public void listsTheServersCartoonsAndOffersTheRestoreUntilDone() throws Exception {
        activity.findViewById(R.id.extMenuBtn).performClick();
        // Waits until the grid's adapter holds two cartoons, the number the server lists.
        waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == 2);
        // No indeterminate progress dialog is left once the list is shown.
        assertNull(fragment("IndeterminateDialogFragment"));
        assertTrue(cell(0).isDownloadButtonVisible());
        // the thumbnail comes from the server, scaled to the cell's width
        int width = app.getResources().getDimensionPixelSize(R.dimen.cartoon_thumbnail_width);
        waitFor(() -> cell(0).findViewById(R.id.logo_ap).getLayoutParams().width == width);
        // an id the list does not hold has no row
        Cursor unknown = app.getContentResolver().query(TalkingSmesharikiContentProvider.getCartoonUri("3"), null, null, null, null);
        // A query for id 3 returns an empty cursor.
        assertEquals(0, unknown.getCount());
        unknown.close();

        View confirm = fragment("ConfirmationDialogFragment").getView();
        // Confirming the restore prompt leads to the no-cartoons alert, and the preference then
        // marks the restore as performed.
        confirm.findViewById(R.id.btnDialogPositive).performClick();
        waitFor(() -> fragment("AlertDialogFragment") != null);
        assertEquals(app.getString(R.string.str_restore_no_cartoons), text(fragment("AlertDialogFragment")));
        assertTrue(new PreferencesHelper(app).getBoolean("key_cartoons_restore_performed", false));

        fragment("AlertDialogFragment").getView().findViewById(R.id.btnDialogOk).performClick();
        activity.findViewById(R.id.btnRight).performClick();
        // Delivers what the click started. The confirmation must not come back, because the
        // restore is already marked done.
        deliverStartedIntents();
        assertNull(fragment("ConfirmationDialogFragment"));
    }

    @Test
    public void aRestoreThatFailsClosesItsMessageAndShowsTheError() throws Exception {
        activity.findViewById(R.id.extMenuBtn).performClick();
        waitFor(() -> fragment("ConfirmationDialogFragment") != null);
        // the billing client cannot start: the promotion id is given twice
        Field purchases = PurchaseManager.class.getDeclaredField("instance");
        purchases.setAccessible(true);
        purchases.set(null, null);
        DonateServiceUtils.forcedPromotionId = "another_promotion";
        try {
            fragment("ConfirmationDialogFragment").getView().findViewById(R.id.btnDialogPositive).performClick();
            waitFor(() -> fragment("AlertDialogFragment") != null);
        } finally {
            // Reset in finally, so a failing wait does not leave the forced id set for other
            // tests.
            DonateServiceUtils.forcedPromotionId = null;
        }
        assertEquals(app.getString(R.string.str_error_occurred), text(fragment("AlertDialogFragment")));
        assertNull(fragment("MessageDialogFragment"));
        // The alert reports an error, no message dialog is left open, and the restore stays
        // unmarked.
        assertFalse(new PreferencesHelper(app).getBoolean("key_cartoons_restore_performed", false));
    }

    @Test
    public void theScreenShownGoesAwayWithTheActivityAfterItsStateIsSaved() throws Exception {
        activity.findViewById(R.id.extMenuBtn).performClick();
        waitFor(() -> grid() != null);
        // The state is saved while the cartoons screen is shown, and then the activity is
        // destroyed.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        ShadowLooper.idleMainLooper();
        // Set to null so tearDown skips the close and the destroy.
        controller = null;
    }

    @Test
    public void aMissingListShowsTheErrorAlert() throws Exception {
        // With the server failing, the list cannot load, and the error alert must come without the
        // restore prompt.
        server.setFailing(true);
        activity.findViewById(R.id.extMenuBtn).performClick();
        waitFor(() -> fragment("AlertDialogFragment") != null);
        assertEquals(app.getString(R.string.str_error_occurred), text(fragment("AlertDialogFragment")));
        assertNull(fragment("ConfirmationDialogFragment"));
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndATapPlays() throws Exception {
        // Marks the restore done, so no prompt opens over the grid.
        new PreferencesHelper(app).putBooleanCommit("key_cartoons_restore_performed", true);
        activity.findViewById(R.id.extMenuBtn).performClick();
        // getChildCount waits for laid-out cells, not only for adapter data.
        waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getChildCount() == 2);

        grid().performItemClick(cell(0), 0, 0);
        // The first click shows progress at once; the wait then lets the download run until the
        // cell shows it is downloaded.
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.cartoonDownloadProgress).getVisibility());
        waitFor(() -> cell(0).isDownloadedVisible());
        File video = new File(app.getExternalFilesDir(null), "cartoons/1.mp4");
        // The saved video must have the same length as the stub file the server sends.
        assertEquals(new File("stubs/content/3dcartoons/sVideo/1.mp4").length(), video.length());

        // A second click on a downloaded cell starts a viewer for the local file.
        grid().performItemClick(cell(0), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getPath(), play.getData().getPath());
    }

    /**
     * Returns null when no fragment has that tag.
     */
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Fragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.dialog_message)).getText().toString();
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.cartoonsGridView);
    }

    /**
     * getChildAt counts laid-out children, which here are the two cells.
     */
    private CartoonView cell(int position) {
        return (CartoonView) grid().getChildAt(position);
    }

    /** Runs the services for the intents started meanwhile, as the system would. */
    private void deliverStartedIntents() {
        // Runs queued AsyncTask work first, because that work can start services.
        tasks.runAll();
        Intent intent;
        // Drains started intents in order. CartoonsService gets a new instance per intent, and its
        // onHandleIntent runs on this thread. DownloadService intents go to the shared instance
        // with a rising startId. Any other intent, or one with no component, is dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (service.equals(CartoonsService.class.getName())) {
                Robolectric.buildService(CartoonsService.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(DownloadService.class.getName())) {
                downloadService.onStartCommand(intent, 0, ++startId);
            }
        }
        // Then idles the main looper by 20 ms, so results posted back from that work are handled.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 60 s of wall time. Each round delivers before it checks, so even a
        // condition that already holds runs one delivery first.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            deliverStartedIntents();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
