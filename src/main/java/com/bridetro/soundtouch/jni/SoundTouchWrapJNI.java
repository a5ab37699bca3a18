/*
 * Declares the native entry points behind the SoundTouch wrapper classes, and each call takes a
 * raw pointer followed, for instance methods, by the owning Java object.
 */
package com.bridetro.soundtouch.jni;

public class SoundTouchWrapJNI {
  static {
    // Loads the native library the first time this class is initialized, before any native method
    // can be called.
    System.loadLibrary("SoundTouch");
  }

  /**
   * Converts a derived pointer into the pointer of its base type, which the wrapper constructors
   * pass up the class chain.
   */
  public final static native long FIFOProcessor_SWIGUpcast(long cPtr);
  public final static native long SoundTouch_SWIGUpcast(long cPtr);
  public final static native void delete_SoundTouch(long cPtr);
  public final static native long new_SoundTouch();
  public final static native void SoundTouch_setRateChange(long cPtr, SoundTouch self, float rate);
  public final static native void SoundTouch_setTempoChange(long cPtr, SoundTouch self, float tempo);
  public final static native void SoundTouch_setPitchSemiTones__SWIG_0(long cPtr, SoundTouch self, int semiTones);
  public final static native void SoundTouch_flush(long cPtr, SoundTouch self);
  /**
   * The returned long is wrapped in a NativeResult by SoundTouch.setSetting.
   */
  public final static native long SoundTouch_setSetting(long cPtr, SoundTouch self, int type, int value);
  public final static native void delete_FIFOSamplePipe(long cPtr);
  public final static native void enableStereoMode(long cPtr, SoundTouch self, boolean enabled);
  public final static native void putSample(long cPtr, SoundTouch self, short[] samples);
  public final static native int receiveSample(long cPtr, SoundTouch self, short[] output);
  public final static native void setInSampleRate(long cPtr, SoundTouch self, int sampleRate);
  public final static native void writeWavFile(long cPtr, SoundTouch self, String filename, short[] buf, int sampleRate);
}
