package com.bridetro.audio;

import android.media.AudioTrack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack drops 16-bit writes and never reaches a marker. This one plays them like
 * a device: keeps what was written, at the track's rate in real time, and posts the periodic and
 * marker events to the track's listener. Registered in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private static final int NATIVE_EVENT_MARKER = 3;
    private static final int NATIVE_EVENT_NEW_POS = 4;
    private static final List<short[]> played = new ArrayList<short[]>();

    @RealObject
    private AudioTrack track;
    private int marker;
    private int period;
    private int head;

    /** Every 16-bit write played since the last call, in order. */
    public static synchronized List<short[]> takePlayed() {
        List<short[]> result = new ArrayList<short[]>(played);
        played.clear();
        return result;
    }

    @Implementation
    protected int native_set_marker_pos(int marker) {
        this.marker = marker;
        return 0;
    }

    @Implementation
    protected int native_set_pos_update_period(int period) {
        this.period = period;
        return 0;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (ShadowSpeaker.class) {
            played.add(Arrays.copyOfRange(data, offset, offset + size));
        }
        for (int i = 0; i < size; i++) {
            head++;
            if (period > 0 && head % period == 0) {
                sleep(period * 1000L / track.getSampleRate());
                post(NATIVE_EVENT_NEW_POS);
            }
            if (head == marker) {
                post(NATIVE_EVENT_MARKER);
            }
        }
        return size;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(int event) {
        try {
            Method method = AudioTrack.class.getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, Object.class);
            method.setAccessible(true);
            method.invoke(null, new WeakReference<AudioTrack>(track), event, 0, 0, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
