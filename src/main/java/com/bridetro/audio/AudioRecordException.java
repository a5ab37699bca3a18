/*
 * Checked exception thrown by VadRecorder's read loop when AudioRecord.read returns an error code.
 */
package com.bridetro.audio;

public class AudioRecordException extends Exception {

    public AudioRecordException(final String detailMessage) {
        super(detailMessage);
    }
}
