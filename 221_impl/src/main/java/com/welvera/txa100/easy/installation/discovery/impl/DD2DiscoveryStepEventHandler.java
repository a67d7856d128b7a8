/*
 * Adapts a DD2 discovery step to the asynchronous event handler base class: every event reaching
 * doHandleEvent is passed unchanged to the step given at construction.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.txa100.easy.installation.discovery.impl.step.DD2DiscoveryStepImpl;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

/**
 * Forwards handled events to a DD2 discovery step.
 */
public class DD2DiscoveryStepEventHandler extends AbstractAsyncEventHandler {

  private DD2DiscoveryStepImpl step;

  public DD2DiscoveryStepEventHandler(DD2DiscoveryStepImpl step) {
    super();
    this.step = step;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doHandleEvent(Event event) {
    step.doHandleEvent(event);
  }

}
