/*
 * Drives one recording session through a ListeningScene and then works through the choice dialog
 * that ends it. The test starts listening, turns recording on and feeds simulated speech to the
 * microphone. It waits until the character has talked and gone idle, which leaves one reply WAV in
 * the external cache. After recording stops, it replays, saves to the gallery twice, opens the
 * saved copy and closes the dialog, in that order. wavFiles is the shared probe of the cache, used
 * both to find the reply and to confirm the cleanup.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bridetro.talkingsmeshariki.animation.AnimationState;
import com.bridetro.talkingsmeshariki.utils.FileUtils;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
    /**
     * JUnit makes a new instance for each test, so every test starts and stops its own scene.
     */
    private final ListeningScene scene = new ListeningScene();
    private TalkingSmesharikiActivity activity;

    @Before
    public void setUp() throws Exception {
        scene.start();
        activity = scene.activity;
    }

    @After
    public void tearDown() {
        scene.stop();
    }

    /**
     * Lists only the .wav files directly inside the external cache dir. listFiles returns null
     * when the directory cannot be listed, so an empty array is returned instead and callers can
     * compare the length with 0.
     */
    private File[] wavFiles() {
        File[] files = activity.getExternalCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".wav");
            }
        });
        return files == null ? new File[0] : files;
    }

    @Test
    public void recordingWithAReplyReplaysAndIsSavedToTheGalleryOnce() throws Exception {
        scene.waitUntilListening();
        activity.toggleButton.performClick();
        // Cleared after the toggle so the recorded states begin with those the speech causes, and
        // the wait can check that the last one is IDLE.
        scene.states.clear();
        scene.microphone.speak(1.2);
        // All three conditions are needed: TALKING seen, the latest state back to IDLE, and
        // exactly one reply file written.
        scene.waitFor(20000, () -> scene.states.contains(AnimationState.TALKING)
                && scene.states.get(scene.states.size() - 1) == AnimationState.IDLE && wavFiles().length == 1);

        // the reply, as the video will hear it
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(wavFiles()[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In the standard WAV header, read little endian, offset 20 holds the format (1 is PCM),
        // 22 the channel count, 24 the sample rate, 34 the bits per sample and 40 the data length.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        // At 8000 mono 16-bit samples a second, one second is 8000 × 2 = 16000 bytes, so the reply
        // must last longer than a second.
        assertTrue(wav.getInt(40) > 2 * 8000);

        activity.toggleButton.performClick();
        // The choice dialog appears asynchronously after recording stops, and requiring
        // choice_fifth keeps any other dialog from matching.
        scene.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.choice_fifth) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog choices = ShadowDialog.getLatestDialog();
        scene.focus(false);
        boolean spoken = false;
        // The reply counts as recorded when it is the sound path of at least one video fragment.
        for (VideoFragment fragment : activity.videoFragments) {
            spoken |= wavFiles()[0].getAbsolutePath().equals(fragment.getSoundPath());
        }
        assertTrue("the reply is in the recording", spoken);

        scene.states.clear();
        // Both lists are cleared so the checks after the replay see only the states it entered and
        // the frames it drew.
        scene.running.drawn.clear();
        // The fifth choice starts the replay: the dialog hides and the background frame goes
        // invisible until the dialog shows again at the end.
        choices.findViewById(R.id.choice_fifth).performClick();
        assertFalse(choices.isShowing());
        scene.focus(true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.background_frame).getVisibility());
        scene.waitFor(30000, choices::isShowing);
        scene.focus(false);
        assertEquals(AnimationState.REPLAYING, scene.states.get(0));
        // the recorded idle and talking frames, played again
        assertTrue(scene.running.drawn.toString(), scene.running.drawn.contains("skins/classic/idle/idle/001.jpg"));
        assertTrue(scene.running.drawn.toString(), scene.running.drawn.contains("skins/classic/speaking/speaking/002.jpg"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_frame).getVisibility());

        // The second choice saves to the gallery, and its progress dialog is captured at once,
        // while the copy is still running.
        choices.findViewById(R.id.choice_second).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        String video = activity.videoPath;
        File gallery = new File(FileUtils.galleryPath(activity, new File(video).getName()));
        // made, then copied behind the caching dialog
        scene.waitFor(60000, () -> gallery.exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        byte[] copy = Files.readAllBytes(gallery.toPath());
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), copy);
        long copied = gallery.lastModified();
        // A second save must keep the same video, add no second gallery file and leave the copy's
        // timestamp unchanged.
        choices.findViewById(R.id.choice_second).performClick();
        assertEquals(video, activity.videoPath);
        assertEquals(1, gallery.getParentFile().list().length);
        assertEquals(copied, gallery.lastModified());

        // The first choice opens the gallery copy, not the cached video, as an mp4 view intent.
        choices.findViewById(R.id.choice_first).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("video/mp4", watch.getType());
        assertEquals(Uri.fromFile(gallery), watch.getData());

        // Closing deletes the reply WAV and the recorded video; the deletion is awaited because it
        // runs asynchronously.
        choices.findViewById(R.id.choice_close).performClick();
        scene.waitFor(10000, () -> wavFiles().length == 0);
        assertFalse(new File(video).exists());
    }
}
