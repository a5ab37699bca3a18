/*
 * Declares the native Speex entry points and loads the "speex" library when the class is first
 * initialized.
 */
package com.bridetro.speex;

public class Speex {
    static {
        System.loadLibrary("speex");
    }

    public final native void init(int frameSize, int sampleRate);

    public final native void update(short[] samples);

    public final native void destroy();

    public final native boolean preprocess(short[] samples, int length);
}
