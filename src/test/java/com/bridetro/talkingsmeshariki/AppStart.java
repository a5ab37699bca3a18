/*
 * Drives a first launch and a relaunch of the app under Robolectric and prints the visible views
 * at each step. start() clears singletons, holds AsyncTasks in a shared executor, starts the
 * content server and fakes the microphone. The install then advances only when waitFor drains that
 * executor and the main looper. When the first activity finishes, the intent it started is
 * replayed into a second activity until its scene starts. forgetSingletons, pauseTasks and waitFor
 * are also used by other tests, and waitFor depends on the static tasks field that pauseTasks
 * sets.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.install.InstallManager;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Starts the app the way a user does, under Robolectric, with the stand-in content server running,
 * and prints what the screen shows at each step. Not part of the test suite: run it with
 * {@code mvn -B -ntp test -Dtest=AppStart} (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Background tasks (AsyncTask) wait here until {@link #waitFor} runs them, so each step of the
     * install can be seen.
     */
    static PausedExecutorService tasks;

    @Test
    public void start() throws Exception {
        // Cleared before anything asks for them, so this run builds fresh ones.
        forgetSingletons();
        // Set before setup() so the install's first background task is queued rather than run at
        // once.
        pauseTasks();
        ContentServer server = ContentServer.start();
        // Installed before the activity exists, so every AudioRecord read gets the quiet room.
        microphone();
        try {
            say("content server on 127.0.0.1:" + server.getPort());
            ActivityController<TalkingSmesharikiActivity> first = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
            show("first start", first.get());
            final TalkingSmesharikiActivity firstActivity = first.get();
            // Each pass runs the queued tasks once, because the condition is true at once, and
            // then prints the screen. A task may queue further tasks, so the loop repeats until
            // the queue is empty or the activity finishes.
            while (!firstActivity.isFinishing() && tasks.hasQueuedTasks()) {
                waitFor(60000, () -> true);
                show(firstActivity.isFinishing() ? "installed" : "installing", firstActivity);
            }
            // The finishing activity recorded the intent it started. Building the second activity
            // from that intent gives the relaunch exactly what the app asked for.
            Intent next = shadowOf(firstActivity).getNextStartedActivity();
            say("installed; the activity restarts itself with " + next);
            // The first activity is taken through the end of its lifecycle before the second one
            // is built.
            first.pause().stop().destroy();
            ActivityController<TalkingSmesharikiActivity> second = Robolectric.buildActivity(TalkingSmesharikiActivity.class, next).setup();
            show("next start (calibrating the noise)", second.get());
            // This waits up to 30 s because the microphone sleeps at real speed, so calibration
            // takes real time.
            waitFor(30000, second.get()::isSceneStarted);
            show("scene started", second.get());
            second.pause().stop().destroy();
        } finally {
            // Runs even when a step fails, because the audio source is static state on
            // ShadowAudioRecord.
            ShadowAudioRecord.clearSource();
            server.stop();
        }
    }

    /** Holds background tasks back until {@link #waitFor} runs them. */
    static void pauseTasks() {
        // Replaced on each call, so every run gets its own empty queue. waitFor reads this field.
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /**
     * Singletons hold the application of the test that made them. (The analytics tracker is made
     * and started by the application itself, before a test runs.)
     */
    public static void forgetSingletons() throws Exception {
        // Each listed class must declare a field named instance. Otherwise getDeclaredField throws
        // NoSuchFieldException and the caller fails.
        for (Class<?> owner : new Class<?>[] {InstallManager.class, SoundManager.class, SkinManager.class,
                ProductCatalog.class, PurchaseManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target is accepted here because the field is static.
            instance.set(null, null);
        }
    }

    /** A quiet room: low noise, at the real pace of 8 kHz. */
    public static void microphone() {
        // Seed 1 makes the noise repeatable.
        final Random random = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // nextInt(101) - 50 gives samples from -50 to 50.
                    audioData[offsetInShorts + i] = (short) (random.nextInt(101) - 50);
                }
                try {
                    // A read lasts sizeInShorts / 8 ms at 8000 samples per second; for example,
                    // 160 samples take 20 ms. Integer division turns fewer than 8 samples into no
                    // sleep.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /**
     * Runs the waiting background tasks and the main looper until the condition holds, failing
     * after timeoutMillis.
     */
    static void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline because the awaited work runs on real threads with real
        // sleeps.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // tasks stays null until pauseTasks has run; then only the looper is driven.
            if (tasks != null) {
                tasks.runAll();
            }
            // Work posted to the main thread by finished background tasks runs here.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that is already
            // true never times out. The 20 ms sleep lets real threads progress between passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void say(String line) {
        System.out.println("== " + line);
    }

    private static void show(String step, Activity activity) {
        say(step);
        System.out.print(screen(activity));
    }

    /** The shown views of the activity's window, then of each dialog over it, one per line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Base application windows are printed before application windows, so the activity's
        // screen comes first whatever order the root names come in.
        for (int type : new int[] {WindowManager.LayoutParams.TYPE_BASE_APPLICATION, WindowManager.LayoutParams.TYPE_APPLICATION}) {
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                // Hidden or detached roots are skipped.
                if (((WindowManager.LayoutParams) root.getLayoutParams()).type == type
                        && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                    List<String> lines = new ArrayList<>();
                    describe(root, activity.getResources(), lines);
                    out.append(type == WindowManager.LayoutParams.TYPE_APPLICATION ? "  dialog\n" : "  screen\n");
                    for (String line : lines) {
                        out.append("    ").append(line).append('\n');
                    }
                }
            }
        }
        return out.toString();
    }

    private static void describe(View view, Resources resources, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id is named only when it belongs to the app's package. Views without a positive id
        // are never looked up.
        String id = view.getId() > 0 && resources.getResourcePackageName(view.getId()).equals("com.bridetro.talkingsmeshariki")
                ? resources.getResourceEntryName(view.getId()) : null;
        String what = null;
        // The first matching case describes the view: text, then progress bar, then image
        // description, then a string tag on a group.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            what = '"' + ((TextView) view).getText().toString() + '"';
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // An indeterminate bar prints as busy and any other as progress/max, for example 3/10.
            what = bar.isIndeterminate() ? "busy" : bar.getProgress() + "/" + bar.getMax();
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            what = "[" + view.getContentDescription() + "]";
        } else if (view instanceof ViewGroup && view.getTag() instanceof String) {
            what = "item " + view.getTag();
        }
        // A view is listed if it has a description, or if it is a leaf with an app id. Groups that
        // have only an id are left out, but their children are still walked.
        if (what != null || (id != null && !(view instanceof ViewGroup))) {
            lines.add(view.getClass().getSimpleName() + (id == null ? "" : " " + id) + (what == null ? "" : " " + what));
        }
        // Hidden groups returned early above, so their children are never printed.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), resources, lines);
            }
        }
    }
}
