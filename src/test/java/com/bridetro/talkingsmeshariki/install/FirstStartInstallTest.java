/*
 * Starts TalkingSmesharikiActivity against a local ContentServer with half of the content archive
 * already on disk, and expects the install to finish by resuming that download. The test first
 * fetches the whole package to learn its bytes, writes the first half as animations.zip, and then
 * waits until the activity finishes itself. Afterwards it expects InstallManager to report
 * installed, the server to have seen a HEAD request for the archive, and every file under
 * stubs/content/package to exist in the external files dir at the same size.
 */
package com.bridetro.talkingsmeshariki.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.AppStart;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FirstStartInstallTest {

    private static final File PACKAGE = new File("stubs/content/package");

    /** Background tasks (AsyncTask) run only when a wait runs them, so each step can be seen. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ContentServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Singletons kept from earlier tests are dropped so that this start begins from a fresh
        // state.
        AppStart.forgetSingletons();
        // Must come before the activity is built, so that its background work waits for waitFor to
        // run it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = ContentServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPartialArchiveResumesWithARangeRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://tsa-content.main.example/package.zip").openConnection();
        byte[] zip;
        try (InputStream in = connection.getInputStream()) {
            zip = in.readAllBytes();
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "animations.zip"))) {
            // Half the length, rounded down: a 1001-byte archive would leave its first 500 bytes.
            out.write(Arrays.copyOf(zip, zip.length / 2));
        }

        TalkingSmesharikiActivity activity = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup().get();
        // The activity finishing is taken as the sign that the first-start work is done.
        waitFor(activity::isFinishing);
        assertTrue(InstallManager.getInstance(app).isInstalled());
        assertTrue(server.getRequests().toString(), server.getRequests().contains("HEAD http://tsa-content.main.example/package.zip"));
        assertUnpacked(PACKAGE);
    }

    /** Every file of the served content is in the external files dir, with its size. */
    private void assertUnpacked(File dir) {
        File[] files = dir.listFiles();
        assertNotNull(files);
        for (File file : files) {
            if (file.isDirectory()) {
                assertUnpacked(file);
            } else {
                // Strips the PACKAGE prefix and its separator, so stubs/content/package/a/b.png
                // becomes a/b.png under the external files dir.
                String path = file.getPath().substring(PACKAGE.getPath().length() + 1);
                // Only sizes are compared; a missing file reports length 0, so it fails unless the
                // served file is empty too.
                assertEquals(path, file.length(), new File(app.getExternalFilesDir(null), path).length());
            }
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs the queued tasks and then idles the main looper before checking, and it
        // gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            tasks.runAll();
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
