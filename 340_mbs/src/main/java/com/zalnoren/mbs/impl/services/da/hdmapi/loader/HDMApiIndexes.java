/*
 * Supplies the HDM index lookup for the shared ApiIndexes logic, which hands each reflected method
 * to the generated device class object to get its index.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiIndexes;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;

import java.lang.reflect.Method;

/**
 * The indexes of the HDM methods.
 */
public class HDMApiIndexes extends ApiIndexes<DeviceClassObjectApiImpl, DeviceClassDataManagerCore> {

  @Override
  public int getMethodIndex(DeviceClassObjectApiImpl obj, Method method) {
    // The index comes from the generated object itself; no mapping is held here.
    return obj.getMethodIndex(method);
  }
}
