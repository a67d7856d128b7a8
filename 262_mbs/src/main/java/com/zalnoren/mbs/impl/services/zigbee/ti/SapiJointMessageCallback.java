/*
 * Forwards SAPI indications of type 64, subsystem 6, id 8 to a TransmitCallback as ZigBeeMessage
 * objects, skipping those whose transmission mode is 4.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWrapper;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

/**
 * MessageCallback for TI SAPI device-joined commands
 */
class SapiJointMessageCallback
    extends TransmitCallbackWrapper
{
  private final TIMessage request;
  private final ZDOMessageHandler zdoMessageHandler;

  public SapiJointMessageCallback(TIMessage request,
      TransmitCallback transmitCallback,
      ZDOMessageHandler transmitServiceHelper, Log log) {
    super(transmitCallback, transmitServiceHelper, log);
    this.request = request;
    this.zdoMessageHandler = transmitServiceHelper;
  }

  public boolean accepts(final Message msg) {
    final TIMessage response = (TIMessage) msg;
    if (response.getType() == 64
        && response.getSubsystem() == 6
        && response.getId() == 8) {
      return response.getTransmissionMode() != 4;
    }
    return false;
  }

  public boolean receivedMessage(Message msg) {
    // Accepted messages must be ZDOResponse instances; any other Message type here throws
    // ClassCastException.
    final ZDOResponse zdoResponse = (ZDOResponse) msg;
    byte[] srcNWKddress = new byte[2];
    // The sender's network address is built from the first two bytes of the request payload via
    // ByteUtils.invert, then mapped to its IEEE address by the ZDO handler.
    ByteUtils.invert(request.getPayload(), 0, srcNWKddress, 0, 2);
    final byte[] srcIEEEAddress = zdoMessageHandler
        .getIEEEAddress(srcNWKddress);

    final ZigBeeMessage zigBeeMessage = new ZigBeeMessageImpl(srcIEEEAddress,
        srcNWKddress, 0, 0, 0, zdoResponse.getClusterId(),
        zdoResponse.getFrame(), 1);

    // Failures in the client callback are logged, not rethrown, so receivedMessage returns true
    // whatever the callback does.
    try {
      transmitCallback.received(zigBeeMessage);
    } catch (Throwable t) {
      log.error("Error while calling TransmitCallback : " + transmitCallback,
          t);
    }
    return true;
  }
}
