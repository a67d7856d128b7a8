/*
 * Pool-creatable holder whose equality and hash follow the identity of the wrapped
 * ExportedService.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.util.pool.ObjectCreator;

class ServiceWrapper implements ObjectCreator {

  private ExportedService service;

  public Object getInstance() {
    return new ServiceWrapper();
  }

  /**
   * Wrappers with no service are never equal, even to themselves, and hash to 0.
   */
  public boolean equals(Object obj) {
    return obj instanceof ServiceWrapper && service != null
        && service == ((ServiceWrapper) obj).service;
  }

  public int hashCode() {
    return service != null ? System.identityHashCode(service) : 0;
  }

  public void setService(ExportedService service) {
    this.service = service;
  }

}
