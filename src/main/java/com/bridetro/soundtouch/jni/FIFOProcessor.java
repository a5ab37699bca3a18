/*
 * Wraps the native FIFO processor pointer under NativeHandle. Disposing clears its own pointer and
 * then runs the base disposal.
 */
package com.bridetro.soundtouch.jni;

public class FIFOProcessor extends NativeHandle {
  private long swigCPtr;
  
  protected FIFOProcessor(long cPtr, boolean cMemoryOwn) {
    super(SoundTouchWrapJNI.FIFOProcessor_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  @Override
  public synchronized void dispose() {
    if(swigCPtr != 0L) 
    {
      if(swigCMemOwn) 
      {
        swigCMemOwn = false;
        // The ownership flag is cleared before throwing, so super.dispose is not reached on this
        // path.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      
      swigCPtr = 0L;
    }
    
    super.dispose();
  }
}
