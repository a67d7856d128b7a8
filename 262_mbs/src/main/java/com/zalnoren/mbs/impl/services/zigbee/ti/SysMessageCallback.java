package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

/**
 * Generic callback for processing SYS command responses. This callback is
 * attached after a SYS command is sent, so responses of the command will be
 * received there.
 */
class SysMessageCallback
    extends AbstractMessageCallback
{
  private TIMessage response;
  private final TIMessage request;

  public SysMessageCallback(TIMessage request) {
    this.request = request;
  }

  /**
   * Matches only type 96, subsystem 1 responses with the same id as the request.
   */
  public boolean accepts(Message message) {
    TIMessage tResponse = (TIMessage) message;
    return (tResponse.getType() == 96)
        && (tResponse.getSubsystem() == 1)
        && (tResponse.getId() == request.getId());
  }

  /**
   * Stores the response and wakes the thread waiting on this callback's monitor.
   */
  public boolean receivedMessage(Message message) {
    synchronized (this) {
      response = (TIMessage) message;
      notifyAll();
    }
    return true;
  }

  @Override
  public TIMessage getResponse() {
    return response;
  }
}
