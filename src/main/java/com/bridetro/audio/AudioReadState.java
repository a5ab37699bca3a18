/*
 * Says what VadRecorder does with each frame it reads: ignore it, use it for noise calibration, or
 * check it for speech.
 */
package com.bridetro.audio;

enum AudioReadState {
    IDLE, MEASURING_NOISE, VAD
}
