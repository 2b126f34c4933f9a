package com.bumptech.glide.r.l;

/**
 * The state holder of a pooled f_2 object: b(boolean) flags it released (true) or in use (false).
 */
public class c_2 {
  /**
   * Volatile, so a flag set on one thread is seen by others.
   */
  private volatile boolean a;

  public void b(boolean isRecycled) {
    a = isRecycled;
  }
}
