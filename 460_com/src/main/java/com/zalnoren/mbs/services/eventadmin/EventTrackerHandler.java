/*
 * Service contract open() in EventTracker uses to replay initial events.
 */
package com.zalnoren.mbs.services.eventadmin;

import org.osgi.service.event.EventHandler;

public interface EventTrackerHandler {
  
  public String getType();
  
  public void sendInitialEvents (String filter, EventHandler handler);
  
}
