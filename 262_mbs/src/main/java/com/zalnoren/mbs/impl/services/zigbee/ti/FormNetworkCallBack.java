/*
 * Handles a request whose answer comes as two SAPI replies of type 96, subsystem 6: one carrying
 * the request's own id and one carrying id -128.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

/**
 * Support class for processing responses for SAPI_ZB_START_REQUEST command
 * which can generate two responses. Wraps the logic for processing these
 * responses.
 */
class FormNetworkCallBack
    extends SAPIMessageCallback
{
  public FormNetworkCallBack(TIMessage request) {
    super(request);
  }

  public boolean accepts(Message message) {
    TIMessage response = (TIMessage) message;
    if ((response.getType() == 96)
        && (response.getSubsystem() == 6)) {
      if (response.getId() == request.getId()) {
        return true;
      } else if (response.getId() == -128) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the -128 reply is stored and wakes waiters, returning true; the reply with the request's
   * id is accepted but returns false and leaves response unset.
   */
  public boolean receivedMessage(Message message) {
    TIMessage response = (TIMessage) message;
    synchronized (this) {
      if (response.getId() == -128) {
        this.response = response;
        this.notifyAll();
        return true;
      } else {
        return false;
      }
    }
  }
}
