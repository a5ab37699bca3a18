/*
 * Callback with a single method, for signalling that some work has finished.
 */
package com.bridetro.audio;

public interface SimpleCallback {
    void onDone();
}
