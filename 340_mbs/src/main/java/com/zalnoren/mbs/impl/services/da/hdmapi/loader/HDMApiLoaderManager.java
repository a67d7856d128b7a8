package com.zalnoren.mbs.impl.services.da.hdmapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager;

/**
 * The dynamic *Api loader manager. It has a single loader, which is returned
 * for every device class object.
 *
 * @see com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader
 * @see com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager
 */
public class HDMApiLoaderManager implements ApiLoaderManager {

  /**
   * The array of the api loaders, holding the single HDM api loader.
   */
  private HDMApiLoader[] apiLoaders = new HDMApiLoader[] {new HDMApiLoader()};

  /**
   * The single loader is created with the field, so every manager instance owns its own loader.
   */
  public HDMApiLoaderManager() {
  }

  @Override
  public ApiLoader[] getApiLoaders() {
    return apiLoaders;
  }

  /**
   * Every device class object gets the same loader regardless of the argument, so all HDM indexes
   * live in one map.
   */
  @Override
  public HDMApiLoader getApiLoader(DeviceClassObjectSpiInternal dcoSpiInternal) {
    return apiLoaders[0];
  }
}
