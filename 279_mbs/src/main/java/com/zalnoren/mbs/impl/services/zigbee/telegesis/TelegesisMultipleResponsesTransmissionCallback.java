/*
 * Wraps a TransmitCallback for a request that expects several responses; the inherited wrapper
 * handles delivery through the transmit service helper. This class only decides which incoming
 * messages belong to the stored request, by delegating to TelegesisUtils.accepts.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackForMultipleResponsesWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;

class TelegesisMultipleResponsesTransmissionCallback extends TransmitCallbackForMultipleResponsesWrapper {

  private final TelegesisMessage request;

  /**
   * @param request the sent request message
   * @param callback the wrapped callback
   * @param transmitServiceHelper the transmit service helper
   * @param log the log
   */
  public TelegesisMultipleResponsesTransmissionCallback(TelegesisMessage request, TransmitCallback callback,
      TransmitServiceHelper transmitServiceHelper, Log log) {
    super(callback, transmitServiceHelper, log);
    this.request = request;
  }

  public boolean accepts(Message message) {
    // Matching compares each incoming message with the request stored at construction, passing the
    // inherited log along.
    return TelegesisUtils.accepts(this.request, message, log);
  }
}
