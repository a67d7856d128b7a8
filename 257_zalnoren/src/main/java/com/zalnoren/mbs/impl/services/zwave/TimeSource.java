/*
 * Declares a single method that returns a time value as a long.
 */
package com.zalnoren.mbs.impl.services.zwave;

public interface TimeSource {
  long getTime();
}
