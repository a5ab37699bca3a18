/*
 * Starts the main activity's scene through RunningScene and checks what it shows at each stage by
 * reading the ordered list of drawn file names. Each test gets a fresh RunningScene in setUp and
 * stops it in tearDown. The microphone latch holds the greeting until a test releases it, either
 * directly or through greeted(). Scene time moves only when waitFor idles the main looper, so the
 * timing here uses SystemClock.uptimeMillis, which is the looper's clock. Clearing drawn before a
 * wait makes that wait see only frames drawn after the clear.
 */
package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;

/**
 * The scene the main activity builds on the placeholder content: what it draws, frame by frame,
 * as it greets, idles, listens, talks, is touched, wears a utensil, changes skin and pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHandlerTest {
    /**
     * Prefix of the default skin's frames, relative to the animations folder, in the form
     * RunningScene uses to name drawn bitmaps.
     */
    private static final String CLASSIC = "skins/classic/";
    private RunningScene scene;

    @Before
    public void setUp() throws Exception {
        scene = new RunningScene().start();
    }

    @After
    public void tearDown() {
        scene.stop();
    }

    /** Lets the scene start and greet, and waits until it idles. */
    private void greeted() throws Exception {
        // Releases the fake microphone so reads return and the scene can start and greet. The wait
        // for the first idle frame makes every later step begin from idle.
        scene.microphone.countDown();
        scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");
    }

    /** Runs the scene for a while (scene time) and returns what it drew meanwhile. */
    private String drawnDuring(long millis) throws Exception {
        int from = scene.drawn.size();
        // The end is in looper time. Each waitFor round advances it by 20 ms, so 500 ms of scene
        // time takes about 25 rounds; the 15000 timeout is wall time.
        long end = SystemClock.uptimeMillis() + millis;
        scene.waitFor(15000, () -> SystemClock.uptimeMillis() > end);
        // Taking the sublist from the size before the wait returns only the frames drawn during
        // it. toString gives a bracketed list, which is "[]" when nothing was drawn.
        return scene.drawn.subList(from, scene.drawn.size()).toString();
    }

    private void touch(float... xy) throws Exception {
        drawnDuring(350); // apart from the touch before, so no two taps make a double tap
        View surface = scene.activity.findViewById(R.id.surfaceView);
        long down = SystemClock.uptimeMillis();
        // xy holds x,y pairs and needs at least two pairs: the first pair is ACTION_DOWN, the last
        // is ACTION_UP and any between are ACTION_MOVE.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event time after the down: a two-pair tap lifts at 50 ms, while longer gestures
            // place each event at 10*i ms. For four pairs (i = 0, 2, 4, 6) that is 0, 20, 40 and
            // 60 ms.
            int at = i == 0 ? 0 : i == xy.length - 2 && xy.length == 4 ? 50 : 10 * i;
            // Every event shares the same down time, so together they read as one gesture.
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void splashThenHelloWithItsSoundOnGreetThenIdleWithItsListsAtRandom() throws Exception {
        int splash = scene.waitForDrawn("splash.jpg");
        scene.microphone.countDown();
        int hello1 = scene.waitForDrawn(CLASSIC + "hello/hello/001.jpg");
        int hello3 = scene.waitForDrawn(CLASSIC + "hello/hello/003.jpg");
        int idle = scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");
        // waitForDrawn returns the first index of each file, so this chain proves the order:
        // splash, then the greeting's frames 001 and 003, then idle.
        assertTrue(scene.drawn.toString(), splash < hello1 && hello1 < hello3 && hello3 < idle);
        // Reads the sound player's private soundPool field by reflection, so Robolectric's shadow
        // can say which file paths it played.
        SoundPool sounds = (SoundPool) RunningScene.get(scene.scene.soundPlayer, "soundPool");
        File hello = new File(scene.activity.getExternalFilesDir("sounds"), "hello.wav");
        assertTrue(((ShadowSoundPool) Shadow.extract(sounds)).wasPathPlayed(hello.getAbsolutePath()));
        // Shows that idle goes on past its first list to the blink list.
        scene.waitForDrawn(CLASSIC + "idle/blink/001.jpg");
    }

    @Test
    public void listeningShowsItsImageAndTalkingPicksTheSpeakingFrameByLoudness() throws Exception {
        greeted();
        scene.scene.startListening();
        scene.waitForDrawn(CLASSIC + "listening.jpg");
        // The listener gets the quietest and loudest levels and returns the level to show. Here it
        // returns one under the loudest, and the checks below expect only speaking frame 002 for
        // that.
        scene.scene.setMediaListener((quietest, loudest) -> loudest - 1);
        scene.scene.startTalking();
        scene.waitForDrawn(CLASSIC + "speaking/speaking/002.jpg");
        String talking = drawnDuring(500);
        assertTrue(talking, talking.contains("speaking/002") && !talking.contains("speaking/001") && !talking.contains("speaking/003"));
        scene.scene.stopTalking();
        // Clearing first means the wait needs an idle frame drawn after stopTalking, not the one
        // left from the greeting.
        scene.drawn.clear();
        scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");
    }

    @Test
    public void tapAndTickleOnRegionsPlayTheirAnimationsAndATapOnTheHatIsIgnored() throws Exception {
        greeted();
        // A tap at the middle of the 320x480 screen is expected to play hello.
        touch(160, 300, 160, 300);
        scene.waitForDrawn(CLASSIC + "hello/hello/001.jpg");
        // Four points moving right form one drag gesture, and a drag here is expected to play
        // giggle.
        touch(130, 300, 150, 300, 170, 300, 180, 300);
        scene.waitForDrawn(CLASSIC + "giggle/giggle/001.jpg");
        // A tap higher on the screen, at 160,130, is expected to play lamp.
        touch(160, 130, 160, 130);
        scene.waitForDrawn(CLASSIC + "lamp/lamp/001.jpg");
        scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");

        UtensilManager utensils = scene.activity.getUtensilManager();
        utensils.turnOn(utensils.findByName("hat"));
        // turnOn only marks the hat, and applyAnimations puts its layer on the scene.
        scene.activity.applyAnimations();
        scene.drawn.clear();
        int hat = scene.waitForDrawn("utensils/hat/hat.png");
        // The frame drawn just before the hat image is a skin frame, so the hat is drawn over the
        // character.
        assertTrue(scene.drawn.get(hat - 1).startsWith(CLASSIC));
        // A tap on the hat at 160,48 must play nothing: a second of scene time shows no lamp
        // frame.
        touch(160, 48, 160, 48);
        String afterTapOnHat = drawnDuring(1000);
        assertFalse(afterTapOnHat, afterTapOnHat.contains("lamp"));
        // After the ignored tap, a tap on the lamp region below still plays its animation.
        touch(160, 130, 160, 130);
        scene.waitForDrawn(CLASSIC + "lamp/lamp/002.jpg");
    }

    @Test
    public void aUtensilWhoseMaskIsMissingIsLeftOutAndTheSceneRunsOn() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to nothing, as on a device
        greeted();
        // delete returns true only if the file existed, so this also checks that the content copy
        // put the mask in place.
        assertTrue(new File(scene.activity.getExternalFilesDir(null), "animations/utensils/hat/hat.png").delete());
        UtensilManager utensils = scene.activity.getUtensilManager();
        utensils.turnOn(utensils.findByName("hat"));
        scene.activity.applyAnimations();
        // Runs 300 ms so the layer change is applied before the clear. The next idle frame must
        // then come without any hat file in the list.
        drawnDuring(300);
        scene.drawn.clear();
        scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");
        assertFalse(scene.drawn.toString(), scene.drawn.toString().contains("hat"));
    }

    @Test
    public void aSceneWithoutASoundPlayerStartsItsSequences() throws Exception {
        // Built directly with a null sound player, sharing the running scene's animations and
        // stats tracker, on a fresh SurfaceView rather than RunningScene's Screen.
        PlaybackHandler silent = new PlaybackHandler(new SurfaceView(scene.activity), scene.scene.animations, null,
                scene.scene.statsTracker);
        silent.greet();
        // Runs whatever greet left on the main looper. One update then advances the player so its
        // current label can be read.
        shadowOf(Looper.getMainLooper()).idle();
        silent.animationPlayer.update();
        assertEquals("hello", silent.getCurrentLabel());
    }

    @Test
    public void choosingAnotherSkinSwitchesEveryFrameToItsFolder() throws Exception {
        greeted();
        // Waiting for frame 003 means the idle list is already under way when the skin changes, so
        // its later frames must come from the new folder.
        scene.waitForDrawn(CLASSIC + "idle/idle/003.jpg");
        scene.activity.selectLayer("winter");
        scene.drawn.clear();
        scene.waitForDrawn("skins/winter/idle/idle/001.jpg");
        String winter = drawnDuring(1000);
        // One second of scene time after the switch must show no frame from the classic folder.
        assertFalse(winter, winter.contains("classic"));
        scene.scene.startListening();
        // The listening image also comes from the chosen skin's folder.
        scene.waitForDrawn("skins/winter/listening.jpg");
    }

    @Test
    public void losingTheWindowFocusFreezesTheSceneAndRegainingItResumes() throws Exception {
        greeted();
        ShadowViewRootImpl window = Shadow.extract(scene.activity.getWindow().getDecorView().getViewRootImpl());
        // Losing focus first gets 200 ms for frames already under way; after that, a whole second
        // must draw nothing.
        window.callWindowFocusChanged(false);
        drawnDuring(200);
        assertEquals("[]", drawnDuring(1000));
        window.callWindowFocusChanged(true);
        scene.drawn.clear();
        // Clearing first means only a frame drawn after focus returns can satisfy the wait.
        scene.waitForDrawn(CLASSIC + "idle/idle/001.jpg");
    }

    @Test
    public void aLabelTrackHearsWhenTheSceneEntersItsLabels() throws Exception {
        // the activity's own one-shot track waits for "idle", then removes itself
        assertTrue(scene.scene.tracks.contains(scene.activity));
        greeted();
        // Polls until the activity has left the scene's tracks. The 5000 limit is wall time.
        scene.waitFor(5000, () -> !scene.scene.tracks.contains(scene.activity));
    }
}
