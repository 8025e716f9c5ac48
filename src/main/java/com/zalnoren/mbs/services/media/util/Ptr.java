/*
 * Declares native memory routines implemented in the library loaded as "ptr", with pointers
 * carried as int values. The library loads once when the class initializes; a load failure is only
 * printed to standard error, so the class still initializes and a later native call throws
 * UnsatisfiedLinkError.
 */
package com.zalnoren.mbs.services.media.util;

/**
 * Utility class that encapsulates {@link #malloc} and {@link #memcpy}
 * to the underlying platform.
 */
public final class Ptr {  
  static {
    try {
      System.loadLibrary("ptr");
    } catch (Throwable ex) {
      System.err.println("ERR: "+ex.getMessage());
    }
  }

  public static native int malloc(int size);

  public static native int memcpy(int dstPtr, int srcPtr, int size);

  public static native int memmove(int dstPtr, int srcPtr, int size);
  
  public static native void free(int ptr);

  public static native void copyIn(int ptr, byte[] b, int offset, int size);
  
  public static native void copyIn(int ptr, int[] b, int offset, int size);
  
  public static native void copyOut(int ptr, byte[] b, int offset, int size);
  
  public static native void copyOut(int ptr, int[] b, int offset, int size);
  
  public static native void audioCopy(byte[] from, byte[] to, int size);  
}
