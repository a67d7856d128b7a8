/*
 * Matches the synchronous reply to one UTIL request and hands it to the thread waiting on this
 * callback's monitor. receivedMessage stores the reply and notifies, and getResponse then reads
 * it.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

class UTILMessageCallback extends AbstractMessageCallback {

  /**
   * Stays null until a matching reply arrives, so getResponse returns null before that.
   */
  private TIMessage response;
  private final TIMessage request;

  /**
   * @param request the request that has been sent.
   */
  public UTILMessageCallback(TIMessage request) {
    this.request = request;
  }

  /**
   * Accepts only type-96 messages from subsystem 7 or 15 whose id equals the request's id. The
   * cast assumes every message is a TIMessage.
   */
  public boolean accepts(Message message) {
    TIMessage response = (TIMessage) message;

    // synchronous response of the UTIL subsystem
    if ( (response.getType() == 96) &&
         (response.getSubsystem() == 7) &&
         (response.getId() == request.getId()) ) {
      return true;
    }

    // synchronous response of the APP_CNF subsystem
    return  (response.getType() == 96) &&
            (response.getSubsystem() == 15) &&
            (response.getId() == request.getId());
  }

  public boolean receivedMessage(Message message) {
    // Storing and notifying under this monitor wakes the sender in sendRequestBlocking, which
    // holds the same monitor while sending.
    synchronized(this) {
      this.response = (TIMessage)message;
      this.notifyAll();
    }

    return true;
  }

  @Override
  public TIMessage getResponse() {
    return response;
  }
}
