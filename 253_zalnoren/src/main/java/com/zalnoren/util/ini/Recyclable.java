package com.zalnoren.util.ini;

/**
 * An object that the {@link Recycler} pools: it is reset when it goes into the pool and made
 * ready again when it is taken out.
 */
interface Recyclable {

  /**
   * Called when the object is taken out of the pool for reuse.
   */
  void initCycle();

  /**
   * Called when the object goes into the pool; it drops what it refers to.
   */
  void recycle();
}
