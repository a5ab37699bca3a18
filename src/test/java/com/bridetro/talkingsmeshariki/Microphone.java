/*
 * Feeds Robolectric's AudioRecord reads with generated samples. speak and click set how many
 * voiced or loud-noise samples are still due, and each read uses them up one sample at a time. The
 * counters and the sample clock are shared between the test thread and the reading thread, so
 * every access holds this object's lock. The sleep after each read runs outside the lock, so the
 * test can call speak during it.
 */
package com.bridetro.talkingsmeshariki;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

/**
 * Robolectric's microphone: a quiet room at the real pace of 8 kHz, a voiced 150 Hz sound with its
 * harmonics for as long as the test speaks, and loud noise for as long as it clicks.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final int RATE = 8000;
    static final double VOICE_HZ = 150;

    private final Random random = new Random(1);
    private int voicedSamplesLeft;
    private int noisySamplesLeft;
    /**
     * The sample clock keeps the tone's phase continuous across reads.
     */
    private long time;

    synchronized void speak(double seconds) {
        // Overwrites any remaining count; for example, speak(1.2) leaves 9600 voiced samples.
        voicedSamplesLeft = (int) (seconds * RATE);
    }

    synchronized void click(double seconds) {
        noisySamplesLeft = (int) (seconds * RATE);
    }

    synchronized boolean isSpeaking() {
        return voicedSamplesLeft > 0 || noisySamplesLeft > 0;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (this) {
            for (int i = 0; i < sizeInShorts; i++, time++) {
                double voice = 0;
                if (voicedSamplesLeft > 0) {
                    voicedSamplesLeft--;
                    for (int harmonic = 1; harmonic <= 8; harmonic++) {
                        // The voice peaks at most at 6000 × (1 + 1/2 + … + 1/8) ≈ 16300. Adding
                        // the click noise (up to ±16000) and the room noise (±30) keeps the total
                        // within the short range.
                        voice += 6000 * Math.sin(2 * Math.PI * VOICE_HZ * harmonic * time / RATE) / harmonic;
                    }
                }
                if (noisySamplesLeft > 0) {
                    noisySamplesLeft--;
                    voice += random.nextInt(32001) - 16000;
                }
                audioData[offsetInShorts + i] = (short) (voice + random.nextInt(61) - 30);
            }
        }
        try {
            // Sleeps as long as the samples last, for example 20 ms for 160 samples, so reads run
            // at real pace.
            Thread.sleep(sizeInShorts * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
