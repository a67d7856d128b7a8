/*
 * Collects the serial numbers reported by one known individual address. Unlike the address
 * collector, construction does not subscribe: register() must be called to start receiving events
 * and unregister() to stop. The filter limits frame events to that source address and apci 982.
 * Each frame yields a serial number taken from bytes 4 to 9 of its long data, and the set keeps
 * each value once.
 */
package com.welvera.txa100.knx.communication.eventhandler.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class SerialNumberByAddressApciEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	private Collection<SerialNumber> serialNumbers = new HashSet<>();
	private ServiceRegistration<?> eventsServiceRegistration;
	private final IndividualAddress individualAddress;
	/**
	 * Kept so that register() can be called after construction.
	 */
	private final BundleContext bc;

	public SerialNumberByAddressApciEventHandler(BundleContext bc, IndividualAddress individualAddress) {
		this.individualAddress = individualAddress;
		this.bc = bc;
	}

	public Collection<SerialNumber> getSerialNumbers() {
		return serialNumbers;
	}

	public void register() {
		eventsServiceRegistration = bc.registerService(EventHandler.class.getName(), this, getEventFilters());
	}
	public void unregister() {
		if (eventsServiceRegistration != null) {
			eventsServiceRegistration.unregister();
		}
	}

	private Dictionary<String, Object> getEventFilters() {
		Dictionary<String, Object> propertiesForEvents = new Hashtable<>(1);
		propertiesForEvents.put(EventConstants.EVENT_TOPIC, new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" });
		// Builds the LDAP-style filter (&(source=N)(apci=982)), where N is the text form of the
		// address's getAddress() value.
		propertiesForEvents.put(EventConstants.EVENT_FILTER, 
				new StringBuilder("(&(")
				.append("source").append("=").append(individualAddress.getAddress()).append(")")
				.append("(").append("apci").append("=").append(982).append(")")
				.append(")")
				.toString());
		return propertiesForEvents;
	}
	@Override
	public void doHandleEvent(Event event) {
		if (event != null) {
			L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			if (frame != null) {
				// copyOfRange(4, 10) takes six bytes; data shorter than 10 bytes is zero-filled at
				// the end, and data shorter than 4 bytes throws.
				serialNumbers.add(new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 4, 10)));
			}
		}
	}
}
