/*
 * Receives events on the knxng device topics and the topology UPDATED topic. Each event goes to
 * the handler that DomoveaDispatcherEventHandlerFactory returns for its exact topic, and a debug
 * message is logged when none exists. Because the factory matches topics literally, an event
 * arriving through the device wildcard is dropped unless a registered handler lists its concrete
 * topic.
 */
package com.welvera.knxng.domovea.communication.dispatcher;

import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
		@Property(name = EventConstants.EVENT_TOPIC, value = { "com/welvera/knxng/device/*",
				"com/hg/osgi/fwk/services/topology/UPDATED" }) })
public class DomoveaDispatcherEventHandler extends AbstractAsyncEventHandler implements EventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private DomoveaDispatcherEventHandlerFactory domoveaDispatcherEventHandlerFactory;

	@Override
	public void doHandleEvent(Event event) {
		EventHandler eventHandler = domoveaDispatcherEventHandlerFactory.getEventHandler(event.getTopic());
		if (eventHandler != null) {
			eventHandler.handleEvent(event);
		} else {
			logger.debug("no handler from topic {}", event.getTopic());
		}
	}

	protected void bindDomoveaDispatcherEventHandlerFactory(
			DomoveaDispatcherEventHandlerFactory domoveaDispatcherEventHandlerFactory) {
		this.domoveaDispatcherEventHandlerFactory = domoveaDispatcherEventHandlerFactory;
	}

	// Clears the reference only if the unbound factory is the one held, so a replacement that was
	// bound earlier is kept.
	protected void unbindDomoveaDispatcherEventHandlerFactory(
			DomoveaDispatcherEventHandlerFactory domoveaDispatcherEventHandlerFactory) {
		if (this.domoveaDispatcherEventHandlerFactory == domoveaDispatcherEventHandlerFactory) {
			this.domoveaDispatcherEventHandlerFactory = null;
		}
	}

}
