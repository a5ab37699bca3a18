/*
 * Writes a small animations listing to a temporary folder and loads it through AnimationSet.load
 * with the folder as its root and the skin name classic. One test loads a listing that gives only
 * the scene size. The other checks that a gesture with an unknown name does not drop the sequences
 * that follow it.
 */
package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Scene listings read from a file, as the main activity loads the installed one. */
@RunWith(RobolectricTestRunner.class)
public class AnimationSetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the given attributes and body in a fixed 320 × 480 scene. TemporaryFolder.newFile
     * throws if the file already exists, so each test may call this only once.
     */
    private AnimationSet load(String attributes, String body) throws Exception {
        File listing = folder.newFile("animations.xml");
        String xml = "<Animations><AnimationAttributes width=\"320\" height=\"480\"" + attributes + "/>" + body + "</Animations>";
        Files.write(listing.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return AnimationSet.load(RuntimeEnvironment.getApplication(), listing.getAbsolutePath(),
                folder.getRoot().getAbsolutePath(), "classic");
    }

    @Test
    public void aListingWithOnlyTheSceneSizeLoads() throws Exception {
        AnimationSet set = load("", "");
        assertEquals(480, set.getHeight());
        // A missing splash attribute gives a null splash image.
        assertNull(set.getSplashImage());
    }

    @Test
    public void aGestureOfUnknownNameLeavesTheSequencesAfterItTheirAnimations() throws Exception {
        AnimationSet set = load(" listening=\"listening.jpg\" splash=\"splash.jpg\" videoSplash=\"video_splash.jpg\"",
                "<Gestures><Gesture name=\"pinch\"><Animation type=\"hello\"/></Gesture></Gestures>"
                        + "<AnimationSequences><AnimationSequence name=\"jump\"><Animation type=\"jump\"/>"
                        + "<Animation type=\"wave\"/></AnimationSequence></AnimationSequences>");
        // The sequence keeps both of its animation types in listing order, after the unknown pinch
        // gesture.
        assertEquals(Arrays.asList("jump", "wave"), set.getSequence("jump"));
    }
}
