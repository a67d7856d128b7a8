/*
 * Fixes the generic index table to FunctionalItemImpl and resolves a method's index by asking the
 * generated object itself.
 */
package com.zalnoren.mbs.impl.services.da.daapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiIndexes;
import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;

import java.lang.reflect.Method;

public class DAApiIndexes extends ApiIndexes<FunctionalItemImpl, DeviceClassDataManagerCore> {

  public int getMethodIndex(FunctionalItemImpl obj, Method method) {
    return obj.getMethodIndex(method);
  }

}
