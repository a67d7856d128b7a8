package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.eventadmin.EventProperties;

import java.util.Dictionary;

import org.osgi.service.event.Event;

/**
 * Creates instances of {@link Event} with {@link EventProperties}.
 */
class EventCreator {

  EventCreator() {
  }

  /**
   * Creates new instance of {@link Dictionary} with specific EventProperties.
   * @return new properties instance.
   * @see EventProperties#EventProperties(int)
   */
  Dictionary<String, Object> newProperties() {
    // The initial capacity of 5 is only a sizing hint; more properties can still be added.
    return new EventProperties(5);
  }

  /**
   * Creates new instance of {@link Event}.
   * @param topic the topic of the event.
   * @param properties the event properties.
   * @return the event with specified properties.
   */
  Event newEvent(String topic, Dictionary<String, ?> properties) {
    // The topic should be one of the DataLink TOPIC_ constants so that handlers can match it.
    return new Event(topic, properties);
  }
}
