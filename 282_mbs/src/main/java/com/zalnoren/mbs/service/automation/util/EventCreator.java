package com.zalnoren.mbs.service.automation.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * This class can help the concrete providers to create events. It is intended
 * to help to program with *Pooled classes as well as with the "plain" ones
 * 
 */

public class EventCreator {

  /**
   * Creates a new Hashtable with inital size 5.
   * This method can be overriden to implement any other way of 
   * getting a Hashtable instance.
   * 
   * @return a new Hashtable
   */
	public Hashtable newProperties() {
		// Subclasses may override this to pool or reuse tables; each caller gets a table whose
		// only owner is that caller.
		return new Hashtable(5);
	}

	/**
	 * Creates an Event. This method can be overriden to implement
	 * any other way of getting an Event instance. 
	 * 
	 * @param topic event's topic
	 * @param properties the event's properties
	 * @return an Event instance
	 */
	public Event newEvent(String topic, Dictionary properties) {
		// The properties become the new Event's own; the pooled subclass depends on this hook
		// being called for every event.
		return new Event(topic, properties);
	}	
}
