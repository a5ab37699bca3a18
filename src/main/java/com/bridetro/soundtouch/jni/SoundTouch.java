/*
 * Gives Java access to a native SoundTouch instance. Each setter and sample call passes this
 * level's own pointer to SoundTouchWrapJNI, and the base classes keep the upcast pointers.
 */
package com.bridetro.soundtouch.jni;

public class SoundTouch extends FIFOProcessor {
  private long swigCPtr;
  
  protected SoundTouch(long cPtr, boolean cMemoryOwn) {
    // The base classes receive the upcast pointer, while this class keeps the original pointer for
    // its own calls.
    super(SoundTouchWrapJNI.SoundTouch_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  @Override
  protected void finalize() {
    dispose();
  }
  
  @Override
  public synchronized void dispose() {
    if(swigCPtr != 0L) {
      // Clearing the shared ownership flag here means the base dispose calls that follow only zero
      // their pointers and never delete a second time.
      if(swigCMemOwn) {
        swigCMemOwn = false;
        
        // The native object is deleted through its most derived type before the base pointers are
        // cleared.
        SoundTouchWrapJNI.delete_SoundTouch(swigCPtr);
      }
      
      swigCPtr = 0L;
    }
    
    super.dispose();
  }
  
  public SoundTouch() {
    // Creates a new native instance and takes ownership of it, so dispose or finalization deletes
    // it.
    this(SoundTouchWrapJNI.new_SoundTouch(), true);
  } 
  
  public void setRateChange(float rate) {
    SoundTouchWrapJNI.SoundTouch_setRateChange(swigCPtr, this, rate);
  }
  
  public void setTempoChange(float tempo) {
    SoundTouchWrapJNI.SoundTouch_setTempoChange(swigCPtr, this, tempo);
  }
  
  public void setPitchSemiTones(int semiTones) {
    SoundTouchWrapJNI.SoundTouch_setPitchSemiTones__SWIG_0(swigCPtr, this, semiTones);
  }
  
  public void flush() {
    SoundTouchWrapJNI.SoundTouch_flush(swigCPtr, this);
  }
  
  public NativeResult setSetting(int type, int value) {
    return new NativeResult(SoundTouchWrapJNI.SoundTouch_setSetting(swigCPtr, this, type, value), true);
  } 
  
  public void setStereoMode(boolean enabled) {
    SoundTouchWrapJNI.enableStereoMode(swigCPtr, this, enabled);
  }
  
  public void putSample(short[] samples) {
    SoundTouchWrapJNI.putSample(swigCPtr, this, samples);
  }
  
  /**
   * Fills output from the start and returns how many samples were written, and SoundTouchProcessor
   * stops draining when this returns zero.
   */
  public int receiveSample(short[] output)  {
    return SoundTouchWrapJNI.receiveSample(swigCPtr, this, output);
  }
 
  public void setInSampleRate(int sampleRate) {
    SoundTouchWrapJNI.setInSampleRate(swigCPtr, this, sampleRate);
  }
 
  public void writeWavFile(String filename, short[] buf, int sampleRate) {
    SoundTouchWrapJNI.writeWavFile(swigCPtr, this, filename, buf, sampleRate);
  }  
}
