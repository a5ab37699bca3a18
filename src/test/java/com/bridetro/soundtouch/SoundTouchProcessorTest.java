/*
 * Feeds 8 kHz sine tones through SoundTouchProcessor and checks the output in two ways: its
 * length, and its frequency, counted from rising zero crossings in the middle three quarters of
 * the samples. The tests cover a 5 in the second argument, 100 in the fourth and 100 in the third.
 */
package com.bridetro.soundtouch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundTouchProcessorTest {
    private static final int SAMPLE_RATE = 8000;

    private static short[] tone(double frequency, int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // An amplitude of 10000 stays well inside the short range, so no sample clips.
            samples[i] = (short) (10000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return samples;
    }

    /** Frequency from the rising zero crossings, away from both ends. */
    private static double frequency(short[] samples) {
        int crossings = 0;
        // Skipping an eighth at each end ignores start-up and tail effects of the processing.
        int from = samples.length / 8;
        int to = samples.length - samples.length / 8;
        for (int i = from + 1; i < to; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                crossings++;
            }
        }
        // For 16000 samples the window runs from 2000 to 14000; a 400 Hz tone crosses about 600
        // times, and 600 × 8000 / 12000 = 400.
        return crossings * (double) SAMPLE_RATE / (to - from);
    }

    @Test
    public void fiveSemitonesUpRaisesTheToneAndKeepsTheLength() {
        short[] out = new SoundTouchProcessor(SAMPLE_RATE, 5, 0, 0).process(tone(300, 16000));

        // 300 Hz * 2^(5/12) = 400 Hz
        assertEquals(400, frequency(out), 8);
        assertEquals(16000, out.length, 800);
    }

    @Test
    public void theEndOfTheSoundIsKept() {
        short[] out = new SoundTouchProcessor(SAMPLE_RATE, 5, 0, 0).process(tone(300, 4000));

        // A tolerance of 1% on a short input shows that the tail is not dropped.
        assertEquals(4000, out.length, 40);
    }

    @Test
    public void tempoAndRateChangeTheLength() {
        short[] faster = new SoundTouchProcessor(SAMPLE_RATE, 0, 0, 100).process(tone(300, 16000));
        // 100 in the last argument halves the length but keeps 300 Hz.
        assertEquals(8000, faster.length, 800);
        assertEquals(300, frequency(faster), 8);

        short[] higher = new SoundTouchProcessor(SAMPLE_RATE, 0, 100, 0).process(tone(300, 16000));
        // 100 in the third argument halves the length and doubles the pitch.
        assertEquals(8000, higher.length, 800);
        assertEquals(600, frequency(higher), 12);
    }
}
