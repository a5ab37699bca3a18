/*
 * Callbacks that VadRecorder makes from its read thread for noise-measurement, speech and error
 * events.
 */
package com.bridetro.audio;

/**
 * Listener for recording events 
 *
 */
public interface RecordingListener {
    void onSpeechEnded(final boolean hasSpeech);

    void onSpeechStarted();
    
    void onNoiseMeasured();
    
    void onError();
}
