package com.zalnoren.mbs.impl.services.event;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * An event which carries the wrapper of the hanged handler it relates to.
 */
class HangedEvent extends Event {
	HandlerWrapper hanged;
	
	public HangedEvent(String topic, Map<String, ?> properties,
			HandlerWrapper hanged) {
		super(topic, properties);
		// The wrapper is stored as given, including null.
		this.hanged = hanged;
	}
}
