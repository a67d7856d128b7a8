/*
 * Waits for the SYS indication (type 64, subsystem 1, id 128) that follows a reset request; it
 * matches by id alone, without any request, and stores the message for waiters.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

/**
 * MessageCallback for TI SYS reset command
 */
class SysResetIndicationCallback
    extends AbstractMessageCallback
{
  private TIMessage response;

  public SysResetIndicationCallback() {}

  public boolean accepts(Message message) {
    TIMessage tResponse = (TIMessage) message;
    // Masking with 0xFF makes an id read as -128 compare equal to 128.
    return (tResponse.getType() == 64)
        && (tResponse.getSubsystem() == 1)
        && ((tResponse.getId() & 0xFF) == 128);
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
