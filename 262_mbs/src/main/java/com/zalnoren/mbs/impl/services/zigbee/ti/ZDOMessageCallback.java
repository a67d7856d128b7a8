/*
 * Wraps a TransmitCallback so that replies to a single ZDO request can be recognised. Only the
 * matching test is defined here. It compares each incoming message with the stored request through
 * TIUtils, and all callback and transmit handling comes from TransmitCallbackWrapper.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.util.ref.Log;

class ZDOMessageCallback extends TransmitCallbackWrapper {
  /**
   * The request whose replies this callback accepts; it is fixed at construction.
   */
  private final ZDORequest request;

  /**
   * Constructor for {@link ZDOMessageCallback}.
   * 
   * @param message
   * @param transmitCallback
   * @param transmitServiceHelper
   * @param log
   */
  public ZDOMessageCallback(ZDORequest message,
                            TransmitCallback transmitCallback,
                            TransmitServiceHelper transmitServiceHelper,
                            Log log) {
    super(transmitCallback, transmitServiceHelper, log);
    this.request = message;
  }

  /**
   * {@inheritDoc}
   */
  public boolean accepts(Message message) {
    // Each incoming message is tested against the same stored request, so one callback serves one
    // request.
    return TIUtils.accepts(request, message);
  }

}
