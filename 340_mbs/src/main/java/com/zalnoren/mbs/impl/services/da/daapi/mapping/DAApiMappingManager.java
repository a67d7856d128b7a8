/*
 * Puts the API-side mapping interface onto the device manager's MappingManager. init stores that
 * manager, and property writes, reads and operation calls are then forwarded with their arguments
 * unchanged. Any Throwable from MappingManager reaches the caller as is.
 */
package com.zalnoren.mbs.impl.services.da.daapi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;

/**
 * DA API mapping manager.
 *
 */
public class DAApiMappingManager implements ApiMappingManager {

  /**
   * Mapping manager.
   */
  private MappingManager mappingManager;

  /**
   * Takes the mapping manager from the device manager.
   */
  public void init(DeviceManager deviceManager) {
    // init must run before any other call, since until then the field is null and every forwarding
    // method throws NullPointerException. A later init replaces the reference.
    mappingManager = deviceManager.getMappingManager();
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager#setProperty(com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal,
   *      java.lang.String, java.lang.Object)
   */
  public void setProperty(DeviceClassObjectInternal dcoInternal, String propertyName, Object value) throws Throwable {
    // No validation or conversion happens here; the accepted names and values are whatever
    // MappingManager accepts.
    mappingManager.setProperty(dcoInternal, propertyName, value);
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager#getProperty(com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal,
   *      java.lang.String)
   */
  public Object getProperty(DeviceClassObjectInternal dcoInternal, String propertyName) throws Throwable {
    // The result is returned as MappingManager gives it, including null.
    return mappingManager.getProperty(dcoInternal, propertyName);
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager#invokeOperation(com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal,
   *      java.lang.String, java.lang.Object, java.lang.Object[])
   */
  public Object invokeOperation(DeviceClassObjectInternal dcoInternal, String operationName, Object arg, Object[] args) throws Throwable {
    // The single arg and the args array are both passed through untouched; how they are combined
    // is decided by MappingManager.
    return mappingManager.invokeOperation(dcoInternal, operationName, arg, args);
  }

}
