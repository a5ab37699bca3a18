/*
 * Tests the listen-and-repeat loop of the running scene with the generated microphone. Noise alone
 * must not start a recording, and speech must be heard and then played back once, pitch-shifted.
 * Each test starts a ListeningScene and discards whatever was played during start. The scene's
 * recorded states give the order of listening, talking and idle. Two tests read private fields
 * through RunningScene.get to check that a second playback releases the first track and that a
 * restarted recorder ends its read thread.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.bridetro.audio.AudioPlayback;
import com.bridetro.audio.ShadowSpeaker;
import com.bridetro.audio.VadRecorder;
import com.bridetro.talkingsmeshariki.animation.AnimationState;
import com.bridetro.talkingsmeshariki.animation.RunningScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenAndRepeatTest {
    private final ListeningScene scene = new ListeningScene();

    @Before
    public void setUp() throws Exception {
        scene.start();
        // Clears what was played during start, so later takes see only this test's playback.
        ShadowSpeaker.takePlayed();
    }

    @After
    public void tearDown() {
        scene.stop();
    }

    /** The strongest period between 2.5 and 8 ms, as a frequency, from the middle of the sound. */
    private static double pitch(short[] samples) {
        // Uses autocorrelation over lags from 8000/400 = 20 to 8000/125 = 64 samples; the best lag
        // L gives RATE / L. Only the middle half is summed, so i + lag stays in range for any
        // sound of at least 256 samples.
        int from = samples.length / 4;
        int to = samples.length * 3 / 4;
        int bestLag = 0;
        double best = Double.NEGATIVE_INFINITY;
        for (int lag = Microphone.RATE / 400; lag <= Microphone.RATE / 125; lag++) {
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += (double) samples[i] * samples[i + lag];
            }
            if (sum > best) {
                best = sum;
                bestLag = lag;
            }
        }
        return (double) Microphone.RATE / bestLag;
    }

    @Test
    public void speechIsRepeatedInTheVoiceAndANoiseClickIsNot() throws Exception {
        scene.waitUntilListening();
        // Cleared so the later checks see only states from the click on.
        scene.states.clear();
        // 40 ms of loud noise after the calibration: speex's detector answers speech for some 20
        // quiet frames after it, which alone would make the 21 speech frames that start a recording
        scene.microphone.click(0.04);
        // Waits until the click is used up, then gives the recorder 1.5 s to react before checking
        // that nothing was played.
        scene.waitFor(3000, () -> !scene.microphone.isSpeaking());
        scene.pause(1500);
        assertTrue(ShadowSpeaker.takePlayed().isEmpty());
        assertFalse(scene.states.toString(), scene.states.contains(AnimationState.LISTENING));

        scene.microphone.speak(1.2);
        scene.waitFor(20000, () -> scene.states.contains(AnimationState.TALKING)
                && scene.states.get(scene.states.size() - 1) == AnimationState.IDLE);
        List<AnimationState> states = scene.states;
        int listening = states.indexOf(AnimationState.LISTENING);
        int talking = states.indexOf(AnimationState.TALKING);
        assertTrue(states.toString(), listening >= 0 && listening < talking);

        List<short[]> played = ShadowSpeaker.takePlayed();
        assertEquals(1, played.size());
        // about 1.2 s heard plus the silence that ends it; the default voice is 5 semitones up
        assertTrue("length " + played.get(0).length, played.get(0).length > 8000 && played.get(0).length < 16000);
        // 150 × 2^(5/12) ≈ 200 Hz, which is a lag of 40 samples. The tolerance of 8 Hz also
        // accepts lag 39 (205 Hz) and lag 41 (195 Hz).
        assertEquals(Microphone.VOICE_HZ * Math.pow(2, 5 / 12.0), pitch(played.get(0)), 8);
    }

    @Test
    public void aSecondRepeatReleasesTheFirstTrack() throws Exception {
        AudioPlayback playback = (AudioPlayback) RunningScene.get(scene.activity.scene, "audioPlayback");
        AudioTrack first = null;
        for (int i = 0; i < 2; i++) {
            scene.waitUntilListening();
            scene.states.clear();
            scene.microphone.speak(1.2);
            scene.waitFor(20000, () -> scene.states.contains(AnimationState.TALKING)
                    && scene.states.get(scene.states.size() - 1) == AnimationState.IDLE);
            if (first == null) {
                // Only the first round's track is kept; after the second repeat it must be
                // released.
                first = (AudioTrack) RunningScene.get(playback, "track");
            }
        }
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void aRestartedRecorderStopsTheOldReadThread() throws Exception {
        scene.waitUntilListening();
        VadRecorder recorder = (VadRecorder) RunningScene.get(scene.activity.scene, "recorder");
        Thread reading = (Thread) RunningScene.get(recorder, "readThread");

        // The old read thread must have ended by the time execute returns.
        recorder.execute(false);

        assertFalse(reading.isAlive());
    }
}
