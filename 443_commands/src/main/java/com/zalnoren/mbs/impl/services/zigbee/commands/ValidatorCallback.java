/*
 * Collects transmit confirmations and response messages into two lists, and wakes any thread
 * waiting on a caller-supplied lock each time one arrives. A waiter synchronizes on that same
 * lock, waits, then reads the lists through the getters.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>TransmitCallback</code> implementation used by the Sample ZigBee Validator
 *
 */

public class ValidatorCallback implements TransmitCallback {
  private final List<ZigBeeConfirmation> confirmations = new ArrayList<ZigBeeConfirmation>();
  private final List<ZigBeeMessage> responses = new ArrayList<ZigBeeMessage>();
  /**
   * Owned by the caller: it guards both lists and is the monitor that gets notified.
   */
  private final Object lock;

  public ValidatorCallback(Object lock) {
    this.lock = lock;
  }

  /**
   * Returns the live list, which the callbacks update under the lock, so read it while holding the
   * lock.
   */
  public List<ZigBeeConfirmation> getConfirmations() {
    return confirmations;
  }

  public List<ZigBeeMessage> getResponses() {
    return responses;
  }

  public void received(ZigBeeConfirmation zigBeeConfirmation) {
    synchronized (lock) {
      // A null argument is ignored and wakes no one.
      if (zigBeeConfirmation != null) {
        confirmations.add(zigBeeConfirmation);
        lock.notifyAll();
      }
    }
  }

  public void received(ZigBeeMessage zigBeeResponse) {
    synchronized (lock) {
      if (zigBeeResponse != null) {
        responses.add(zigBeeResponse);
        lock.notifyAll();
      }
    }
  }
}
