/*
 * Builds home zone events as plain OSGi Events from the given topic and properties.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import java.util.Map;

import org.osgi.service.event.Event;

public class HomeZoneEventCreatorImpl implements HomeZoneEventCreator {

  @Override
  public Event createHomeZoneEvent(String topic, int type, Map properties) {
    return new Event(topic, properties);
  }
}
