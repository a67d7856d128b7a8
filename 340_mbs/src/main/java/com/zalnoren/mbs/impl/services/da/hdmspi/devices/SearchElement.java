/*
 * Runs one device search on an adapter, with or without search arguments, unless the manager is
 * closed, then hands itself to the manager's release together with any thrown error or null.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import java.util.Map;

public class SearchElement implements Runnable {

  AdapterSpiInternal adapterSpiInternal;

  Map<String, String> searchProperties;

  boolean hasSearchArguments;

  int searchArguments;

  SearchManagerSpi manager;

  public void run() {

    if (this.manager.isClosed()) {
      return;
    }

    try {

      if (this.hasSearchArguments) {

        this.adapterSpiInternal.searchHomeDevices(this.searchProperties,
            this.searchArguments);
      } else {

        this.adapterSpiInternal.searchHomeDevices(this.searchProperties);
      }

    } catch (Throwable t) {
      this.manager.release(this, t);
      return;
    }

    this.manager.release(this, null);
  }
}
