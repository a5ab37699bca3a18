/*
 * Holds a native pointer and an ownership flag. Disposing deletes the native pipe only when the
 * object owns it, then zeroes the pointer.
 */
package com.bridetro.soundtouch.jni;

public class NativeHandle {
    private long    swigCPtr;
    /**
     * This one flag is shared by every level of the class chain, so whichever dispose runs first
     * and clears it stops the others from deleting again.
     */
    protected boolean swigCMemOwn;

    protected NativeHandle(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    @Override
    protected void finalize() {
        // Finalization falls back to dispose, and the zeroed pointer makes a second call do
        // nothing.
        dispose();
    }

    public synchronized void dispose() {
        if(swigCPtr != 0L) {
            if(swigCMemOwn) {
                swigCMemOwn = false;
                SoundTouchWrapJNI.delete_FIFOSamplePipe(swigCPtr);
            }

            swigCPtr = 0L;
        }
    }
}
