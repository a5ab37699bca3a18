/*
 * Starts the main activity on the placeholder content and swaps its drawing surface for a fake
 * holder whose canvas records the name of each bitmap instead of drawing it. start() must come
 * first. It starts the content server, clears the listed singletons, copies the content, installs
 * a fake microphone gated by a latch, builds and focuses the activity, and then gives the scene
 * the fake holder through surfaceCreated. Tests then move time with waitFor, which idles the main
 * looper while the other threads run, and read drawn. stop() releases the latch before tearing
 * down the activity and server.
 */
package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.install.InstallManager;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.sound.SoundManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The main activity started on the placeholder content (stubs/content/package copied into the
 * external files dir, as the install leaves it), with a 320x480 screen under its SurfaceView that
 * notes the file of every bitmap drawn, relative to the animations folder ("splash.jpg",
 * "skins/classic/hello/hello/001.jpg", "utensils/hat/hat.png"), or of a resource by its name; a bitmap
 * drawn through a matrix also notes the area it covers ("preview_spin_001 320x480+0+0").
 */
public final class RunningScene {
    /**
     * Copy-on-write because the draw thread appends while the test thread reads, clears and takes
     * sublists of the list.
     */
    public final List<String> drawn = new CopyOnWriteArrayList<String>();
    public ActivityController<TalkingSmesharikiActivity> controller;
    public TalkingSmesharikiActivity activity;
    /**
     * The activity's private renderer field, read by reflection in start().
     */
    public PlaybackHandler scene;
    /** Holds the microphone, and so the scene's start and greeting, until released. */
    public final CountDownLatch microphone = new CountDownLatch(1);

    public ContentServer server;

    public RunningScene start() throws Exception {
        server = ContentServer.start();
        // Singletons hold the application of the test that made them (the tracker is started by
        // the application, so it stays).
        for (Class<?> owner : new Class<?>[] {InstallManager.class, SoundManager.class, SkinManager.class,
                ProductCatalog.class, PurchaseManager.class}) {
            set(owner, null, "instance", null);
        }
        // Copies from the working directory into the external files dir and replaces files already
        // there. Files left by an earlier run that are not in the source stay in place.
        copy(new File("stubs/content/package"), RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        // Robolectric's AudioRecord source: each read blocks until the latch is released, sleeps 2
        // ms, and reports the whole requested size as read without touching data.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    microphone.await();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and still returns size, so an interrupted reader
                    // does not block again here.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(TalkingSmesharikiActivity.class).setup();
        activity = controller.get();
        // The window gets the focus as on a device, so the started scene is not paused at once.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        // The cast fails if renderer holds anything other than a PlaybackHandler.
        scene = (PlaybackHandler) get(activity, "renderer");
        Screen screen = new Screen();
        set(PlaybackHandler.class, scene, "holder", screen);
        scene.surfaceCreated(screen);
        return this;
    }

    public void stop() {
        // Releases the latch first, so no reader is left waiting in readInShortArray while the
        // activity is destroyed.
        microphone.countDown();
        controller.pause().stop().destroy();
        // Clears the fake source so it does not carry into the next test.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    /** Runs the scene (main looper, loader and draw threads) until the condition holds. */
    public void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The limit is wall time. Each round advances the looper clock by 20 ms but sleeps only 5
        // ms, so a limit can cover up to about four times as much scene time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            // The failure message lists everything drawn so far, to show where the scene stopped.
            assertTrue("timed out; drawn: " + drawn, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Waits until the file has been drawn, and returns its position among the drawn files. */
    public int waitForDrawn(String file) throws Exception {
        waitFor(15000, () -> drawn.contains(file));
        // Gives the first occurrence since drawn was last cleared.
        return drawn.indexOf(file);
    }

    /**
     * Finds only fields declared on the owner's own class; an inherited field throws
     * NoSuchFieldException.
     */
    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The declaring class is passed in, so static fields (with a null owner) and fields of a
     * superclass can be set.
     */
    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void copy(File from, File to) throws IOException {
        // Recursive: directories are created as needed, and each file is copied under the same
        // name.
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private String name(Bitmap bitmap) {
        // A bitmap decoded from a resource is named by its resource entry name.
        if (shadowOf(bitmap).getCreatedFromResId() > 0) {
            return activity.getResources().getResourceEntryName(shadowOf(bitmap).getCreatedFromResId());
        }
        // Otherwise the name is the path it was decoded from, cut after /animations/; for example
        // .../files/animations/skins/classic/listening.jpg gives skins/classic/listening.jpg. A
        // path outside that folder is kept whole, and a missing path gives "null".
        String path = String.valueOf(shadowOf(bitmap).getCreatedFromPath());
        int at = path.indexOf("/animations/");
        return at < 0 ? path : path.substring(at + "/animations/".length());
    }

    /**
     * Only lockCanvas and getSurfaceFrame do anything here. Posting, callbacks and size or format
     * settings are ignored, and getSurface returns null.
     */
    private final class Screen implements SurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            // Each lock returns a canvas over a new 320x480 bitmap, so nothing carries from one
            // frame to the next. Only the two drawBitmap overloads record; all other draw calls
            // reach the real Canvas.
            return new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    drawn.add(name(bitmap));
                }

                @Override
                public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                    // Maps the bitmap's bounds through the matrix and rounds the result. For
                    // example, a 160x240 bitmap scaled by 2 with no offset gives 320x480+0+0.
                    RectF area = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    matrix.mapRect(area);
                    drawn.add(name(bitmap) + " " + Math.round(area.width()) + "x" + Math.round(area.height())
                            + "+" + Math.round(area.left) + "+" + Math.round(area.top));
                }
            };
        }

        @Override
        public Rect getSurfaceFrame() {
            // Matches the canvas size that lockCanvas hands out.
            return new Rect(0, 0, 320, 480);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
