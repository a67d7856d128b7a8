/*
 * Defines a single-method contract for an action run purely for its side effects.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

public interface MappingTask {
  void performTask();
}
