/*
 * Checks the Speex preprocessor's speech detection against generated 8 kHz frames. Before each
 * test it calls init and feeds 100 frames of noise to calibrate, and after each test it calls
 * destroy. A seeded generator and a sample clock that keeps counting across frames make every
 * frame repeatable and keep the tone's phase continuous.
 */
package com.bridetro.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexTest {
    private static final int FRAME_SIZE = 160;
    private static final int SAMPLE_RATE = 8000;

    /**
     * Seed 7 keeps the Gaussian noise, and so the detector's answers, the same on every run.
     */
    private final Random random = new Random(7);
    private final Speex speex = new Speex();
    /**
     * The sample clock keeps counting through calibration, so the tone has no phase jump when loud
     * frames begin.
     */
    private int time;

    @Before
    public void calibrate() {
        speex.init(FRAME_SIZE, SAMPLE_RATE);
        for (int i = 0; i < 100; i++) {
            speex.update(frame(0));
        }
    }

    @After
    public void release() {
        speex.destroy();
    }

    /** Low background noise plus, when loud, a voiced 150 Hz tone with its harmonics. */
    private short[] frame(double loudness) {
        short[] samples = new short[FRAME_SIZE];
        for (int i = 0; i < FRAME_SIZE; i++, time++) {
            double voice = 0;
            for (int harmonic = 1; harmonic <= 8; harmonic++) {
                voice += Math.sin(2 * Math.PI * 150 * harmonic * time / SAMPLE_RATE) / harmonic;
            }
            // The noise has a standard deviation of 30, while at loudness 6000 the fundamental
            // alone peaks at 6000.
            samples[i] = (short) (voice * loudness + random.nextGaussian() * 30);
        }
        return samples;
    }

    private int speechFrames(double loudness) {
        int count = 0;
        for (int i = 0; i < 50; i++) {
            short[] samples = frame(loudness);
            if (speex.preprocess(samples, samples.length)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void voiceIsSpeechAndCalibratedNoiseIsNot() {
        assertEquals(0, speechFrames(0));
        // Up to 4 of the 50 loud frames may go undetected.
        assertTrue(speechFrames(6000) > 45);
    }

    @Test
    public void preprocessKeepsTheCallersSamples() {
        short[] samples = frame(6000);
        short[] copy = samples.clone();
        // The same array is passed in and then compared with its copy, so any write by preprocess
        // would fail the test.
        speex.preprocess(samples, samples.length);
        assertTrue(java.util.Arrays.equals(copy, samples));
    }
}
