/*
 * Callbacks for frame-count limits; FrameRecorder sets the flags so each callback fires once until
 * resetRecording.
 */
package com.bridetro.recording;

public abstract class FrameLimitListener {
    boolean frameLimitReached;
    boolean extendedLimitReached;

    public abstract void onFrameLimitReached();

    public abstract void onExtendedLimitReached();
}
