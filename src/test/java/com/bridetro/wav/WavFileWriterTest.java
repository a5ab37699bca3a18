/*
 * Checks that WavFileWriter writes samples into a 16-bit mono PCM WAV with a 44-byte header at the
 * rate it was given. The write runs on the writer's own thread, so the test waits on a latch
 * released by the idle listener before stopping the thread and reading the file.
 */
package com.bridetro.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridetro.talkingsmeshariki.sound.SoundManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WavFileWriterTest {

    @Test
    public void writesTheSamplesAsSixteenBitMonoWavAtTheGivenRate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WavFileWriter writer = new WavFileWriter(context, 8000, SoundManager.getInstance(context));
        final CountDownLatch idle = new CountDownLatch(1);
        writer.setListener(new WriteIdleListener() {
            @Override
            public void onIdle() {
                idle.countDown();
            }
        });
        // The samples include both 16-bit extremes and a negative value, so sign and byte order
        // are checked as well as sample order; five samples give a 54-byte file and a RIFF size of
        // 46.
        short[] samples = {0, 1, -2, 32767, -32768};

        File file = new File(writer.writeToFileAsync(samples));

        // await returns false after ten seconds without an idle call, which fails the test instead
        // of letting it hang.
        assertTrue(idle.await(10, TimeUnit.SECONDS));
        writer.stopThread();
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2 * samples.length, wav.limit());
        assertEquals("RIFF", ascii(wav, 0));
        assertEquals(36 + 2 * samples.length, wav.getInt(4));
        assertEquals("WAVE", ascii(wav, 8));
        assertEquals("fmt ", ascii(wav, 12));
        assertEquals(1, wav.getShort(20));       // PCM
        assertEquals(1, wav.getShort(22));       // mono
        assertEquals(8000, wav.getInt(24));      // sample rate
        assertEquals(16000, wav.getInt(28));     // bytes a second
        assertEquals(2, wav.getShort(32));       // block align
        assertEquals(16, wav.getShort(34));      // bits a sample
        assertEquals("data", ascii(wav, 36));
        assertEquals(2 * samples.length, wav.getInt(40));
        for (int i = 0; i < samples.length; i++) {
            assertEquals(samples[i], wav.getShort(44 + 2 * i));
        }
    }

    /**
     * Reads four bytes from the backing array at an absolute offset; this matches buffer offsets
     * here because the buffer wraps the whole array starting at 0.
     */
    private static String ascii(ByteBuffer buffer, int offset) {
        return new String(buffer.array(), offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
