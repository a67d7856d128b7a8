/*
 * Collects the source individual addresses of received frames. The constructor registers the
 * handler with OSGi right away, subscribing to the frame-event topic with a filter of target 0 and
 * apci 320. Each matching event that carries a frame adds its source address to a set, so repeats
 * are stored once. Callers read the set through getIndividualAddresses and stop collecting with
 * unregister.
 */
package com.welvera.txa100.knx.communication.eventhandler.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class IndividualAddressApciEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	/**
	 * A device that answers several times appears only once; the getter hands out this field
	 * itself.
	 */
	private Collection<IndividualAddress> individualAddresses = new HashSet<>();
	private ServiceRegistration<?> eventsServiceRegistration;

	public IndividualAddressApciEventHandler(BundleContext bc) {
		register(bc);
	}

	public void register(BundleContext bc) {
		eventsServiceRegistration = bc.registerService(EventHandler.class.getName(), this, getEventFilters());
	}

	private Dictionary<String, ?> getEventFilters() {
		Dictionary<String, Object> propertiesForEvents = new Hashtable<>(1);
		propertiesForEvents.put(EventConstants.EVENT_TOPIC, new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" });
		propertiesForEvents.put(EventConstants.EVENT_FILTER, "(&(target=0)(apci=320))");
		return propertiesForEvents;
	}

	/**
	 * Does nothing when no registration is held.
	 */
	public void unregister() {
		if (eventsServiceRegistration != null) {
			eventsServiceRegistration.unregister();
		}
	}

	public Collection<IndividualAddress> getIndividualAddresses() {
		return individualAddresses;
	}

	@Override
	public void doHandleEvent(Event event) {
		if (event != null) {
			// Events without a "frame" property are ignored.
			L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			if (frame != null) {
				individualAddresses.add(new IndividualAddress(frame.getSource()));
			}
		}
	}
}
