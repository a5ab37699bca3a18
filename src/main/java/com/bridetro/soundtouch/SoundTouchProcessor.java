package com.bridetro.soundtouch;

import com.bridetro.soundtouch.jni.SoundTouch;

import java.util.ArrayList;

/**
 * Single use: process disposes the native object, so each instance can process only one buffer.
 */
public class SoundTouchProcessor {
    private SoundTouch soundTouch;

    /**
     * Input is mono, so stereo mode is turned off.
     */
    public SoundTouchProcessor(int sampleRate, int pitchSemiTones, int rateChange, int tempoChange) {
        soundTouch = new SoundTouch();
        soundTouch.setStereoMode(false);
        soundTouch.setPitchSemiTones(pitchSemiTones);
        soundTouch.setRateChange(rateChange);
        soundTouch.setInSampleRate(sampleRate);
        soundTouch.setTempoChange(tempoChange);

        // native setting ids with their values
        soundTouch.setSetting(3, 40);
        soundTouch.setSetting(4, 15);
        soundTouch.setSetting(5, 8);
    }

    /**
     * Every time a library emits data we simply save it to the chunk lists
     * In order to return complete array we calculate each array length and then copy each array into big one
     */
    public short[] process(short[] samples) {
        ArrayList<short[]> chunkList = new ArrayList<short[]>();
        short[] outBuffer = new short[samples.length];

        soundTouch.putSample(samples);
        // Pushes the samples still held in the library's buffers out, so the drain gets them too.
        soundTouch.flush();

        while (true) {
            // Drains output in chunks of at most samples.length until the library reports none
            // ready.
            int chunkSize = soundTouch.receiveSample(outBuffer);

            if (chunkSize != 0) {
                short[] chunk = new short[chunkSize];
                System.arraycopy(outBuffer, 0, chunk, 0, chunkSize);
                chunkList.add(chunk);
            } else {
                break;
            }
        }

        // The native object is freed here. Further calls on soundTouch pass a zero pointer.
        soundTouch.dispose();

        // Chunks are concatenated in the order the library emitted them.
        int resultArrayLength = 0;

        for (short[] chunk: chunkList) {
            resultArrayLength += chunk.length;
        }

        short[] resultArray = new short[resultArrayLength];
        int pos = 0;

        for (short[] chunk: chunkList) {
            for (int i = 0; i < chunk.length; i++) {
                resultArray[i + pos] = chunk[i];
            }

            pos = pos + chunk.length;
        }

        return resultArray;
    }
}
