/*
 * Supplies API loaders: one method returns the whole array, the other returns a single loader for
 * a given SPI device class object.
 */
package com.zalnoren.mbs.impl.services.da.internal.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;

/**
 * Provides the API loaders.
 */
public interface ApiLoaderManager {

  public ApiLoader[] getApiLoaders();

  public ApiLoader getApiLoader(DeviceClassObjectSpiInternal dco);

}
