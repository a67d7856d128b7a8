/*
 * Holds the topic event handlers that a subclass registers in initEventHandlers and returns the
 * first one whose topics include a given topic. activate must run before any lookup, and after
 * deactivate every lookup yields null.
 */
package com.welvera.knxng.domovea.communication.common;

import com.welvera.easy.eventhandler.TopicsEventHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.service.event.EventHandler;

/**
 * Base class for factories that hold topic event handlers and resolve the handler matching an event topic.
 *
 */
public abstract class AbstractDomoveaEventHandlerFactory {

	protected Collection<TopicsEventHandler> topicsEventHandlers;

	protected void activate() {
		topicsEventHandlers = new ArrayList<TopicsEventHandler>();
		initEventHandlers();
	}

	protected void deactivate() {
		topicsEventHandlers = null;
	}

	/**
	 * Matching is exact membership in each handler's topic collection, so a wildcard is not
	 * expanded. A null result means no handler matched or the factory is not active.
	 */
	public EventHandler getEventHandler(String topic) {
		if (topicsEventHandlers != null) {
			for (TopicsEventHandler eventHandler : topicsEventHandlers) {
				if (eventHandler.getTopics().contains(topic)) {
					return eventHandler;
				}

			}
		}
		return null;
	}

	protected abstract void initEventHandlers();

}
