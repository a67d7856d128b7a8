package com.welvera.txa100.easy.knx.eventhandler.impl;

import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Event Handler for FrameEvent.
 * 
 */
public class KnxFrameEventHandler extends AbstractAsyncEventHandler {

	/**
	 * BundleContext
	 */
	private BundleContext bc;

	/**
	 * serviceReg
	 */
	private ServiceRegistration servRegistration;

	/**
	 * set of event to be stored by the event handler
	 */
	private final Set<Event> events = new HashSet<Event>();

	/**
	 * Creates a new FrameListener with the specified BundleContext.
	 * 
	 * @param bc
	 *            BundleContext.
	 */
	public KnxFrameEventHandler(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Just stores event into {@link #events} set.
	 * </p>
	 */
	@Override
	public void doHandleEvent(Event event) {
		// The set is not synchronized: delivery runs on the handler's own thread while getEvents
		// may be read from another, so callers must not iterate it while listening is active.
		this.events.add(event);
	}

	/**
	 * Returns the events stored in the {@link #events} set.
	 * 
	 * @return the received frame events
	 */
	public Set<Event> getEvents() {
		// Returns the live set, not a copy; startListening clears this same instance.
		return events;
	}

	/**
	 * Register the {@code EventHandler} with the framework.
	 * 
	 * @return the {@code ServiceRegistration} objects for the {@code EventHandler}.
	 */
	private ServiceRegistration registerEventHandler() {

		// create dictionary
		Dictionary<String, Object> dict = new Hashtable<String, Object>();

		// create topic array
		String[] topics = new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };

		// put in dictionary
		dict.put("event.topics", topics);

		// frames to target 65279 with apci 0x0080, except those coming from source 5376
		String eventFilter = "(&(target=65279)(!(source=5376))(apci=128))";

		// put in dictionary
		dict.put("event.filter", eventFilter);

		// register EventHandler
		return bc.registerService(EventHandler.class.getName(), this, dict);
	}

	/**
	 * Clears the stored events and registers this handler.
	 */
	public void startListening() {
		// Clearing before registering means events from an earlier listening period never show up
		// in the new one.
		events.clear();
		// Calling this twice without stopListening registers the handler a second time and keeps
		// only the latest registration.
		servRegistration = this.registerEventHandler();
	}

	/**
	 * Unregisters this handler if it was registered.
	 */
	public void stopListening() {
		if (servRegistration != null) {
			servRegistration.unregister();
			servRegistration = null;
		}
	}

}
