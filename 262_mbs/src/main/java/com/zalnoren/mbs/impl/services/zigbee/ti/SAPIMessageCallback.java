/*
 * Matches a reply of type 96 in subsystem 6 with the same id as the request, stores it under this
 * object's monitor and wakes all waiters; getResponse gives null until a matching reply arrives.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

class SAPIMessageCallback
    extends AbstractMessageCallback
{
  protected TIMessage response;
  protected TIMessage request;

  public SAPIMessageCallback(TIMessage request) {
    this.request = request;
  }

  public boolean accepts(Message message) {
    TIMessage response = (TIMessage) message;
    return (response.getType() == 96)
        && (response.getSubsystem() == 6)
        && (response.getId() == request.getId());
  }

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
