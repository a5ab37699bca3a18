/*
 * Called on the WavFileWriter thread once no WAV writes remain queued.
 */
package com.bridetro.wav;

public interface WriteIdleListener {
    void onIdle();
}
