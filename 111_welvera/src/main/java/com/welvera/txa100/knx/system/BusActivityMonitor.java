package com.welvera.txa100.knx.system;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * Listen to each telegram received and sent on the bus.
 */
public interface BusActivityMonitor {

  /**
   * Called for a request on the KNX bus.
   *
   * @param data the request.
   */
  void monitorRequest(cEMI data);

  /**
   * Called for a response on the KNX bus.
   *
   * @param data the response.
   */
  void monitorResponse(cEMI data);


}
