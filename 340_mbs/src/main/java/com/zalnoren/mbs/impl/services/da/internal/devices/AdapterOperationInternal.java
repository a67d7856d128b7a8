package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * This enumeration contains all internal identifications of the operations that can be performed by the loader or overloader. Each adapter internal sets its supported operations by returning a set with the operations from this enumeration.
 *
 * @see AdapterOperationInternal#OPERATION_CREATE
 * @see AdapterOperationInternal#OPERATION_CANCEL_REMOVE
 * @see AdapterOperationInternal#OPERATION_REMOVE
 */
public enum AdapterOperationInternal
{
  /**
   * Each adapter internal reports the subset of these it supports through getOperationInternals.
   */
  OPERATION_CREATE,
  OPERATION_REMOVE,
  OPERATION_CANCEL_REMOVE
}
