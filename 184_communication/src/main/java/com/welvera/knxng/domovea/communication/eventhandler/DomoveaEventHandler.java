package com.welvera.knxng.domovea.communication.eventhandler;

import com.welvera.knxng.domovea.communication.common.EventTransmissionManager;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for Domovea events.<br>
 * <br>
 * It forwards the event to the appropriate {@link EventHandler} that will handle the given topic.
 */
@Component
@Service
@Properties(@Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/domovea/*"))
public class DomoveaEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private DomoveaEventHandlerFactory domoveaEventHandlerFactory;

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * Runs asynchronously via the base class; the manager is fetched per event because eventAdmin
	 * may be rebound or null between calls.
	 */
	@Override
	public void doHandleEvent(Event event) {
		// prevent processing the Java events reposted and converted back to DOMOVEA (see
		// EventTransmissionManager)
		EventTransmissionManager eventTransmissionManager = EventTransmissionManager.getInstance(this.eventAdmin);
		if (eventTransmissionManager.shallHandle(event)) {
			// register DOMOVEA event as being processed to avoid re-processing when converted back to Java event
			eventTransmissionManager.registerDomoveaEvent(event);

			// get event handler for the given event topic and execute it
			EventHandler eventHandler = this.domoveaEventHandlerFactory.getEventHandler(event.getTopic());
			// Topics under the subscribed prefix with no registered handler are only logged at
			// debug level, not treated as errors.
			if (eventHandler != null) {
				eventHandler.handleEvent(event);
			} else {
				this.logger.debug("no handler for topic {}", event.getTopic());
			}
		}
	}

	protected void bindDomoveaEventHandlerFactory(DomoveaEventHandlerFactory domoveaEventHandlerFactory) {
		this.domoveaEventHandlerFactory = domoveaEventHandlerFactory;
	}

	/**
	 * Only clears the field when the departing service is the one held, so a late unbind after a
	 * rebind does not drop the newer reference.
	 */
	protected void unbindDomoveaEventHandlerFactory(DomoveaEventHandlerFactory domoveaEventHandlerFactory) {
		if (this.domoveaEventHandlerFactory == domoveaEventHandlerFactory) {
			this.domoveaEventHandlerFactory = null;
		}
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
