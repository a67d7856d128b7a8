package com.zalnoren.mbs.impl.services.da.internal;

import org.osgi.service.event.Event;

/**
 * Manager for logging of API events.
 * 
 */
public interface ApiEventsManager {
  
  /**
   * Prefix for the log messages about posted events.
   */
  static final String POST_EVENT = "Post event - ";

  /**
   * Logs the given event.
   * 
   * @param event the event to log.
   * @param addHistory whether the event is to be added into the event history.
   */
  boolean logEvent(Event event, boolean addHistory);

}
