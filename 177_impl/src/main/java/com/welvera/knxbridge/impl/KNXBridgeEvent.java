package com.welvera.knxbridge.impl;

import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * An event a KNX bridge received, queued with what its handling needs: the bridge's
 * configuration, the functional items it tracks, and whether it is the bridge's first event.
 */
public class KNXBridgeEvent {

	private final Event event;

	private final KNXBridgeConfiguration configuration;

	/**
	 * The map is kept as given, not copied, so later changes by its owner show through this event.
	 */
	private final Map<String, FunctionalItem> functionalItemMap;

	private final boolean firstEvent;

	public KNXBridgeEvent(Event event, KNXBridgeConfiguration configuration,
			Map<String, FunctionalItem> functionalItemMap, boolean firstEvent) {
		this.event = event;
		this.configuration = configuration;
		this.functionalItemMap = functionalItemMap;
		// The first-event flag is fixed when the event is queued and does not change afterwards.
		this.firstEvent = firstEvent;
	}

	public Event getEvent() {
		return event;
	}

	public KNXBridgeConfiguration getConfiguration() {
		return configuration;
	}

	public Map<String, FunctionalItem> getFunctionalItemMap() {
		return functionalItemMap;
	}

	public boolean isFirstEvent() {
		return firstEvent;
	}

	@Override
	public String toString() {
		// The functional item map is left out of this text, and only the event, configuration and
		// flag are printed.
		return "KNXBridgeEvent [event=" + event + ", configuration=" + configuration + ", firstEvent=" + firstEvent + "]";
	}
}
