/*
 * Before each test this starts a RunningScene, counts down its microphone and waits up to 30
 * seconds for the scene to report itself started. Strip items are found by their view tag, which
 * holds the animation name, and are tapped through their image. Frames the scene draws are
 * collected in scene.drawn, and waitForDrawn gives the position of a frame there. The tests use
 * those positions to tell what played and in which order. Buying and downloading go through the
 * real pager buttons, with DownloadService started by hand from the intent it was sent.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.RunningScene;
import com.bridetro.talkingsmeshariki.animations.AnimationPagerFragment;
import com.bridetro.talkingsmeshariki.download.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The animation menu of the started scene: its strip from the catalogue and resources, and what a
 * tap on each kind of item plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {
    /**
     * Path prefix of the default skin, which every frame checked here is drawn from.
     */
    private static final String CLASSIC = "skins/classic/";
    private RunningScene scene;

    @Before
    public void setUp() throws Exception {
        scene = new RunningScene().start();
        scene.microphone.countDown();
        scene.waitFor(30000, scene.activity::isSceneStarted);
    }

    @After
    public void tearDown() {
        scene.stop();
    }

    private View item(String name) {
        ViewGroup strip = scene.activity.findViewById(R.id.mascot_animations_dialog_linear);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (name.equals(strip.getChildAt(i).getTag())) {
                return strip.getChildAt(i);
            }
        }
        // Fails with the missing name rather than returning null to the caller.
        throw new AssertionError("no menu item " + name);
    }

    private void tap(String name) {
        item(name).findViewById(R.id.menu_item_image).performClick();
    }

    /** Buys the animation on its pager page, downloads it there and closes the pager. */
    private void buyAndDownload(String name) throws Exception {
        tap(name);
        ShadowLooper.idleMainLooper();
        scene.activity.findViewById(R.id.purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing earlier started services makes the next one taken the download just requested.
        shadowOf(scene.activity.getApplication()).clearStartedServices();
        scene.activity.findViewById(R.id.download_button).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric does not run started services itself, so the service is built from that
        // intent and started by hand.
        Robolectric.buildService(DownloadService.class, shadowOf(scene.activity.getApplication())
                .getNextStartedService()).create().startCommand(0, 1);
        // The download counts as done once SharedStatus holds the animation's flag.
        scene.waitFor(20000, () -> new SharedStatus(scene.activity).hasFlag(name));
        scene.activity.findViewById(R.id.ButtonClose).performClick();
    }

    private String tag(String name) {
        ImageView tag = item(name).findViewById(R.id.menu_item_tag);
        // A hidden tag image is reported as "none".
        if (tag.getVisibility() != View.VISIBLE) {
            return "none";
        }
        // The drawable's source resource id is turned back into its entry name, for example
        // ic_tag_new.
        int id = ((ShadowDrawable) Shadow.extract(tag.getDrawable())).getCreatedFromResId();
        return scene.activity.getResources().getResourceEntryName(id);
    }

    @Test
    public void theStripShowsEveryMenuAnimationWithItsTag() {
        ViewGroup strip = scene.activity.findViewById(R.id.mascot_animations_dialog_linear);
        assertEquals(View.VISIBLE, scene.activity.findViewById(R.id.mascot_animations_dialog).getVisibility());
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            String name = (String) strip.getChildAt(i).getTag();
            tags.add(name + ":" + tag(name));
        }
        // an old user: the free one is bought, the sequences are new, the others are locked
        assertEquals(4, tags.size());
        assertTrue(tags.toString(), tags.containsAll(List.of("wave:none", "jump:ic_tag_new", "dance:ic_tag_new", "spin:ic_lock_tag_empty")));
    }

    @Test
    public void aTapPlaysASingleAnimationThenATimedSequence() throws Exception {
        tap("wave");
        scene.waitForDrawn(CLASSIC + "wave/wave/002.jpg");
        buyAndDownload("jump");
        // Clearing the drawn frames makes the positions count from this tap; jump's first frame
        // must be drawn before wave's.
        scene.drawn.clear();
        tap("jump");
        int jump = scene.waitForDrawn(CLASSIC + "jump/jump/001.jpg");
        int wave = scene.waitForDrawn(CLASSIC + "wave/wave/001.jpg");
        assertTrue(jump < wave);
        // Once bought and downloaded, jump shows no tag.
        assertEquals("none", tag("jump"));
    }

    @Test
    public void theDanceRepeatsWhileItsSongPlaysThenPlaysItsLastAnimation() throws Exception {
        File song = new File(scene.activity.getExternalFilesDir("sounds"), "dance.wav");
        // The song is registered as 1500 ms long with no preparation delay, which sets how long
        // the dance repeats.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(scene.activity.getApplicationContext(),
                Uri.parse("file://" + song.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(1500, 0));
        buyAndDownload("dance");
        tap("dance");
        scene.waitFor(5000, scene.activity.getMenuController()::isSequenceShowing);
        assertEquals(song.getAbsolutePath(), scene.activity.getMenuController().getSequenceName());
        scene.drawn.clear();
        // Before the first wave frame that ends the sequence, the dance's first frame must have
        // been drawn more than once.
        int last = scene.waitForDrawn(CLASSIC + "wave/wave/001.jpg");
        int dances = 0;
        for (String frame : scene.drawn.subList(0, last)) {
            dances += frame.equals(CLASSIC + "dance/dance/001.jpg") ? 1 : 0;
        }
        assertTrue(scene.drawn.toString(), dances > 1);
        assertFalse(scene.activity.getMenuController().isSequenceShowing());
    }

    @Test
    public void anUnboughtSequenceOpensThePagerOnItsPageWithItsPreviewOverTheScene() throws Exception {
        tap("jump");
        scene.waitFor(5000, () -> scene.activity.getSupportFragmentManager()
                .findFragmentById(R.id.right_collection) instanceof AnimationPagerFragment);
        // The pager page for jump shows the price 20.
        assertEquals("20", ((TextView) scene.activity.findViewById(R.id.price_text)).getText().toString());
        // The preview frame must be drawn at 320x480 from offset 0,0.
        scene.waitForDrawn("preview_jump_002 320x480+0+0");
    }
}
