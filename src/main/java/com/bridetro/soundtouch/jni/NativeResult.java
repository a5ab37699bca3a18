/*
 * Keeps a native pointer returned by a call; the ownership flag is not stored.
 */
package com.bridetro.soundtouch.jni;

public class NativeResult {
  private long nativePointer;
  
  protected NativeResult(long ptr, boolean ownsStruct) {
    nativePointer = ptr;
  }
  
  protected NativeResult() {
    nativePointer = 0L;
  }
}
