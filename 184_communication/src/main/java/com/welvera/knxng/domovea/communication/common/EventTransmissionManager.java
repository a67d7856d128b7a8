/*
 * Keeps events from echoing between the Domovea side and the txa100 side. registerDomoveaEvent
 * records each incoming Domovea event that carries a deviceId, rewritten to its txa100 topic.
 * postEvent and sendEvent drop an outgoing event that matches such a record and forward the rest
 * to the wrapped EventAdmin, recording them as txa100 events. shallHandle checks an incoming
 * Domovea event against those txa100 records in the same way. Each match consumes its record, and
 * records expire after TIMEOUT_SEC; expired ones are purged before every lookup or insertion.
 */
package com.welvera.knxng.domovea.communication.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTransmissionManager implements EventAdmin {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Read when each StoredEvent is created, so changing it affects only records made afterwards.
	 */
	protected static int TIMEOUT_SEC = 60;

	/**
	 * Created by the first getInstance call; later calls return it and ignore their EventAdmin
	 * argument.
	 */
	private static EventTransmissionManager INSTANCE;
	private Collection<StoredEvent> domoveaStoredEvents = new ArrayList<>();
	private Collection<StoredEvent> txa100StoredEvents = new ArrayList<>();

	private EventAdmin eventAdmin;

	private EventTransmissionManager(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public static EventTransmissionManager getInstance(EventAdmin eventAdmin) {
		if (INSTANCE == null) {
			INSTANCE = new EventTransmissionManager(eventAdmin);
		}
		return INSTANCE;
	}

	public void registerDomoveaEvent(Event domoveaEvent) {
		logger.debug("domovea event registered {} {}", domoveaEvent.toString(), getProperties(domoveaEvent));
		cleanStaleEvents(domoveaStoredEvents);
		// only events carrying a device id are stored
		if (domoveaEvent.getProperty("deviceId") != null) {
			domoveaStoredEvents.add(getTxa100InducedEvent(domoveaEvent));
		}
	}

	private void registerTxa100Event(Event txa100Event) {
		logger.debug("txa100 event registered {} {}", txa100Event.toString(), getProperties(txa100Event));
		cleanStaleEvents(txa100StoredEvents);
		txa100StoredEvents.add(new StoredEvent(txa100Event));
	}

	private void cleanStaleEvents(Collection<StoredEvent> storedEvents) {
		// Iterates over a copy so that entries can be removed from the original during the loop.
		for (StoredEvent storedEvent : new ArrayList<EventTransmissionManager.StoredEvent>(storedEvents)) {
			if (!storedEvent.isValid()) {
				logger.error("stored event with topic {} has reached timeout of {} sec", storedEvent.event.getTopic(),
						TIMEOUT_SEC);
				storedEvents.remove(storedEvent);
			}
		}
	}

	/**
	 * Copies every property, under its mapped name and value, into a new event on the txa100
	 * topic. That form is what shallDispatch and shallHandle compare.
	 */
	private StoredEvent getTxa100InducedEvent(Event domoveaEvent) {
		String txa100Topic = mapDomoveaTxa100Topic(domoveaEvent.getTopic());
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String propertyName : domoveaEvent.getPropertyNames()) {
			properties.put(mapPropertyName(propertyName), mapPropertyValue(domoveaEvent.getProperty(propertyName)));
		}
		return new StoredEvent(new Event(txa100Topic, properties));
	}

	// property names are kept unchanged
	private String mapPropertyName(String domoveaName) {
		return domoveaName;
	}

	// property values are kept unchanged
	private Object mapPropertyValue(Object domoveaValue) {
		return domoveaValue;
	}

	private String mapDomoveaTxa100Topic(String topic) {
		// Example: "com/welvera/domovea/device/ADDED" becomes "com/welvera/txa100/device/ADDED";
		// topics without the prefix are left unchanged.
		return topic.replace("com/welvera/domovea/", "com/welvera/txa100/");
	}

	@Override
	public void postEvent(Event event) {
		if (this.shallDispatch(event)) {
			logger.debug("event posted to domovea {} {}", event.toString(), getProperties(event));
			eventAdmin.postEvent(event);
		}
	}

	private String getProperties(Event event) {
		StringBuilder properties = new StringBuilder();
		for (String propertyName : event.getPropertyNames()) {
			properties.append(propertyName + ":" + event.getProperty(propertyName) + ";");
		}
		return properties.toString();
	}

	@Override
	public void sendEvent(Event event) {
		if (this.shallDispatch(event)) {
			logger.debug("event sent to domovea {} {}", event.toString(), getProperties(event));
			eventAdmin.sendEvent(event);
		}
	}

	/**
	 * Returns false and consumes the first stored Domovea record that matches the event, so one
	 * record suppresses only one outgoing event. Otherwise it records the event as txa100, so that
	 * its echo can later be rejected by shallHandle.
	 */
	private boolean shallDispatch(Event event) {
		cleanStaleEvents(domoveaStoredEvents);
		for (StoredEvent storedEvent : new ArrayList<EventTransmissionManager.StoredEvent>(domoveaStoredEvents)) {
			if (storedEvent.hasSameProperties(event)) {
				logger.debug("txa100 event is not dispatched as it is a consequence of a domovea event {} {}",
						event.getTopic(), getProperties(event));
				domoveaStoredEvents.remove(storedEvent);
				return false;
			}
		}

		registerTxa100Event(event);
		return true;
	}

	/**
	 * The incoming event is converted to its txa100 form before comparison, so a recorded txa100
	 * event matches its Domovea counterpart after the topic prefix rewrite. Unlike
	 * registerDomoveaEvent, no deviceId is required here.
	 */
	public boolean shallHandle(Event event) {
		cleanStaleEvents(txa100StoredEvents);
		StoredEvent txa100InducedEvent = getTxa100InducedEvent(event);
		for (StoredEvent storedEvent : new ArrayList<EventTransmissionManager.StoredEvent>(txa100StoredEvents)) {
			if (storedEvent.hasSameProperties(txa100InducedEvent.event)) {
				logger.debug("domovea event is not handled as it is a consequence of a txa100 event {} {}",
						event.getTopic(), getProperties(event));
				txa100StoredEvents.remove(storedEvent);
				return false;
			}
		}
		return true;
	}

	private class StoredEvent {

		/**
		 * Holds the expiry time rather than the creation time. A record made at time t with
		 * TIMEOUT_SEC 60 is valid until t+60s.
		 */
		private DateTime timestamp = DateTime.now().plusSeconds(TIMEOUT_SEC);
		private Event event;

		private StoredEvent(Event event) {
			this.event = event;
		}

		private boolean isValid() {
			return DateTime.now().isBefore(timestamp);
		}

		/**
		 * After an exact topic check, only property names present in both events are compared.
		 * Example: stored {deviceId:5} matches {deviceId:5, name:x} but not {deviceId:6}.
		 */
		private boolean hasSameProperties(Event event) {
			if (!Objects.equals(this.event.getTopic(), event.getTopic())) {
				return false;
			}
			for (String propertyName : event.getPropertyNames()) {
				// properties absent from the stored event are ignored
				if (this.event.containsProperty(propertyName)) {
					if (!Objects.equals(this.event.getProperty(propertyName), event.getProperty(propertyName)))
						return false;
				}
			}
			return true;
		}

	}
}
