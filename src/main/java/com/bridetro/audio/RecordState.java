/*
 * Recording phase of VadRecorder: waiting for speech, recording it, idle or paused.
 */
package com.bridetro.audio;

enum RecordState {
    RECORDING,
    VAD,
    IDLE,
    PAUSED
}
