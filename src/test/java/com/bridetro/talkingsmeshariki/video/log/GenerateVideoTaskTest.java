/*
 * Tests GenerateVideoTask, which turns a FramesLog of skin frames, a hat sprite and a sound into
 * an MP4 that opens with a splash image. setUp writes small JPEG and PNG frames, a splash image
 * and a one-second WAV into the app's external files directory, then logs a short scene and keeps
 * its VideoFragment array. task builds a task whose listener records done or cancel in events,
 * along with the last progress value. runUntilFinished drives the task until an event arrives, and
 * readBoxes walks the written file's MP4 boxes so the test can check duration, tracks and frame
 * size.
 */
package com.bridetro.talkingsmeshariki.video.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.AnimationSprite;
import com.bridetro.talkingsmeshariki.animation.AnimationType;
import com.bridetro.talkingsmeshariki.animation.FrameSequence;
import com.bridetro.talkingsmeshariki.video.facebook.VideoShareHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerateVideoTaskTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    private Context context;
    private VideoFragment[] fragments;
    private String splashPath;
    private File output;
    private final List<String> events = new ArrayList<String>();
    private int lastProgress;

    @Before
    public void setUp() throws Exception {
        // libvid is loaded by the scene activity, as in the app
        Class.forName(TalkingSmesharikiActivity.class.getName());
        context = RuntimeEnvironment.getApplication();
        File root = context.getExternalFilesDir(null);
        // Three blink frames numbered 001 to 003 under idle/blink and one talk frame under
        // speaking/talk match the frame counts given to the two FrameSequence objects below.
        File skin = new File(root, "animations/skins/classic");
        for (int i = 1; i <= 3; i++) {
            // Each blink frame gets a different red value (40, 80 and 120), so the three frames
            // differ from one another.
            image(new File(skin, String.format("idle/blink/%03d.jpg", i)), WIDTH, HEIGHT, new Color(40 * i, 80, 160), "jpg");
        }
        image(new File(skin, "speaking/talk/001.jpg"), WIDTH, HEIGHT, Color.ORANGE, "jpg");
        image(new File(root, "animations/utensils/hat/hat.png"), 16, 8, Color.RED, "png");
        File splash = new File(root, "animations/splash.png");
        image(splash, WIDTH, HEIGHT, Color.BLUE, "png");
        splashPath = splash.getAbsolutePath();
        File sound = new File(root, "sounds/blink.wav");
        wav(sound, 8000);
        output = new File(root, "video.mp4");

        AnimationSet set = new AnimationSet();
        set.setRootDirectory(skin.getAbsolutePath());
        List<AnimationSprite> hat = Collections.singletonList(new AnimationSprite("hat", 4, 4, 1, true));
        FrameSequence blink = new FrameSequence("idle", "blink", 3, new AnimationType("idle", set, null), null);
        FrameSequence talk = new FrameSequence("speaking", "talk", 1, new AnimationType("speaking", set, null), null);

        // 3 frames of 80 ms with a sound, then 2 speaking frames of 40 ms
        FramesLog log = new FramesLog();
        log.logAnimation(blink, hat, 1, false);
        log.logAnimation(blink, hat, 3, true);
        log.logSound(sound.getAbsolutePath(), true);
        log.logAnimation(talk, hat, 1, FramesLog.LogMode.FORCE_CREATE, true);
        log.logAnimation(talk, hat, 1, FramesLog.LogMode.SPEEKING, true);
        log.setSpeaking(true);
        fragments = log.getVideoFragments().toArray(new VideoFragment[0]);
    }

    /**
     * Builds a task over the shared fragments; when cancelAfterFirstFrame is set, the task cancels
     * itself in its first progress step.
     */
    private GenerateVideoTask task(final boolean cancelAfterFirstFrame) {
        GenerateVideoTask task = new GenerateVideoTask(context, WIDTH, HEIGHT, null, fragments, splashPath, output.getAbsolutePath()) {
            @Override
            public void incrementProgress() {
                super.incrementProgress();
                // Calling super first means progress 1 is reported before cancel(false), which is
                // why the cancel test expects a last progress of 1.
                if (cancelAfterFirstFrame) {
                    // as the progress dialog's close button does
                    cancel(false);
                }
            }
        };
        task.setGenerateVideoTaskListener(new GenerateVideoTask.GenerateVideoTaskListener() {
            @Override
            public void onDone(VideoShareHandler share, String videoPath) {
                events.add("done");
            }

            @Override
            public void onProgress(int progress, int maxProgress) {
                lastProgress = progress;
                // Every progress report must carry the same maximum of 5; the last value seen is
                // compared after the run.
                assertEquals(5, maxProgress);
            }

            @Override
            public void onCancel(VideoShareHandler share, String videoPath) {
                events.add("cancel");
            }
        });
        return task;
    }

    /**
     * Executes the task and, because its listener calls reach the main looper, keeps idling that
     * looper every 20 ms until an event is recorded or 60 seconds pass. The final idle runs
     * anything posted after the event.
     */
    private void runUntilFinished(GenerateVideoTask task) throws InterruptedException {
        task.execute();
        long deadline = System.currentTimeMillis() + 60000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writesAnMp4OfTheSceneWithSplashFramesAndSound() throws Exception {
        runUntilFinished(task(false));

        assertEquals(Collections.singletonList("done"), events);
        assertEquals(5, lastProgress);
        Map<String, List<ByteBuffer>> boxes = new HashMap<String, List<ByteBuffer>>();
        readBoxes(ByteBuffer.wrap(Files.readAllBytes(output.toPath())), "", boxes);
        assertTrue(boxes.containsKey("/ftyp"));
        // 1 s splash + 3 frames of 80 ms + 2 frames of 40 ms
        ByteBuffer movieHeader = boxes.get("/moov/mvhd").get(0);
        assertEquals(0, movieHeader.get(0));
        assertEquals(1.32, movieHeader.getInt(16) / (double) movieHeader.getInt(12), 0.05);
        List<String> handlers = new ArrayList<String>();
        // The handler type sits 8 bytes into each hdlr body, after the version, the flags and a
        // 4-byte predefined field.
        for (ByteBuffer handler : boxes.get("/moov/trak/mdia/hdlr")) {
            handlers.add(new String(handler.array(), handler.arrayOffset() + 8, 4, StandardCharsets.US_ASCII));
        }
        assertEquals(2, handlers.size());
        assertTrue(handlers.contains("vide"));
        assertTrue(handlers.contains("soun"));
        // Both the tkhd and hdlr lists fill in file order with one entry per track, so the index
        // of vide among the handlers picks out the video track's header.
        ByteBuffer videoHeader = boxes.get("/moov/trak/tkhd").get(handlers.indexOf("vide"));
        int end = videoHeader.limit();
        // The last 8 bytes of a tkhd hold width and height in 16.16 fixed point; shifting right by
        // 16 keeps the whole pixels, here 64 and 48.
        assertEquals(WIDTH, videoHeader.getInt(end - 8) >> 16);
        assertEquals(HEIGHT, videoHeader.getInt(end - 4) >> 16);
    }

    @Test
    public void aCancelledGenerationStopsAndLeavesNoFile() throws Exception {
        // Cancelling in the first incrementProgress must end with a single cancel event, a
        // progress of 1 and no output file.
        runUntilFinished(task(true));

        assertEquals(Collections.singletonList("cancel"), events);
        assertEquals(1, lastProgress);
        assertFalse(output.exists());
    }

    /**
     * Reads consecutive MP4 boxes from the buffer's position to its limit, filing each body slice
     * (with its header removed) under a slash path such as /moov/trak/tkhd, and appending to the
     * list when a path repeats. It descends only into moov, trak and mdia, which is enough to
     * reach mvhd, tkhd and hdlr; fewer than 8 remaining bytes end the loop.
     */
    private static void readBoxes(ByteBuffer buffer, String parent, Map<String, List<ByteBuffer>> into) {
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            int size = buffer.getInt();
            // The type is read from the backing array with arrayOffset added, because nested calls
            // receive slices rather than the whole array.
            String type = new String(buffer.array(), buffer.arrayOffset() + start + 4, 4, StandardCharsets.US_ASCII);
            int header = 8;
            // A size of 1 means a 64-bit size follows the type and the header is 16 bytes long; a
            // size of 0 means the box runs to the end of the buffer.
            if (size == 1) {
                size = (int) buffer.getLong(start + 8);
                header = 16;
            } else if (size == 0) {
                size = buffer.limit() - start;
            }
            // The body is a slice of a duplicate, so its offsets start at 0 right after the
            // header, and moving its position leaves the outer buffer's position untouched.
            ByteBuffer body = buffer.duplicate();
            body.limit(start + size).position(start + header);
            body = body.slice();
            String path = parent + "/" + type;
            if (!into.containsKey(path)) {
                into.put(path, new ArrayList<ByteBuffer>());
            }
            into.get(path).add(body);
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) {
                readBoxes(body, path, into);
            }
            buffer.position(start + size);
        }
    }

    /**
     * Writes a solid one-colour image, creating parent folders first; ImageIO.write returns false
     * when no writer supports the format, and that fails the test.
     */
    private static void image(File file, int width, int height, Color color, String format) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        assertTrue(ImageIO.write(image, format, file));
    }

    /** One second of a 440 Hz tone, 16-bit mono. */
    private static void wav(File file, int rate) throws Exception {
        file.getParentFile().mkdirs();
        // Builds a 44-byte canonical PCM header followed by rate samples of amplitude 8000; at a
        // rate of 8000 that gives 16000 data bytes and a RIFF size of 16036.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * rate)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * rate);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        Files.write(file.toPath(), wav.array());
    }
}
