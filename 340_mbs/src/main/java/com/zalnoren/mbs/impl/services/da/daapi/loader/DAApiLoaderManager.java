/*
 * Owns one instance of each loader and decides which one serves a device class object or an
 * existing generated item. getApiLoaders exposes both in the array, the FI loader first.
 */
package com.zalnoren.mbs.impl.services.da.daapi.loader;

import com.zalnoren.mbs.impl.services.da.common.fihelper.FunctionalItemHelperWrapper;
import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.ImplementFunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;

public class DAApiLoaderManager implements ApiLoaderManager {

  private FunctionalItemHelperWrapper fiHelper;
  private DAApiFILoader apiFILoader;
  private DAApiImplFILoader apiImplFILoader;
  private DAApiLoader[] apiLoaders;

  public DAApiLoaderManager(FunctionalItemHelperWrapper fiHelper) {
    this.fiHelper = fiHelper;
    this.apiFILoader = new DAApiFILoader();
    this.apiImplFILoader = new DAApiImplFILoader();
    this.apiLoaders = new DAApiLoader[] {
      apiFILoader,
      apiImplFILoader
    };
  }

  public ApiLoader[] getApiLoaders() {
    return apiLoaders;
  }

  public DAApiLoader getApiLoader(DeviceClassObjectSpiInternal dcoSpiInternal) {
    // When isFIOrDC is false, the implement-FI loader is chosen.
    return isFIOrDC(dcoSpiInternal) ? apiFILoader : apiImplFILoader;
  }

  public DAApiLoader getApiFILoader() {
    return apiFILoader;
  }

  /**
   * True when the interface extends FunctionalItem, or when the object is not implement-FI and the
   * helper finds no item metadata. Short-circuiting means the metadata lookup runs only in that
   * last case.
   */
  private boolean isFIOrDC(DeviceClassObjectSpiInternal dcoSpiInternal) {
    Class<?> dcInterface = dcoSpiInternal.getDCInterface();
    return FunctionalItem.class.isAssignableFrom(dcInterface)
      || (
        !dcoSpiInternal.isImplementFI()
          && (fiHelper.getItemMetadata(dcInterface, LogInternal.log, DAApiLog.FIM) == null)
    );
  }

  public DAApiLoader getApiLoader(FunctionalItemImpl item) {
    // Chosen by runtime type alone; any FunctionalItemImpl that is not an
    // ImplementFunctionalItemImpl goes to the FI loader.
    return item instanceof ImplementFunctionalItemImpl ? apiImplFILoader : apiFILoader;
  }

}
