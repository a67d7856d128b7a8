/*
 * Passes each event to the AddressDiscoveryStepImpl it was built with; that step checks the topic
 * and counts addressed products, so this class holds no logic of its own.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

/**Event handler for the address events of the Address Step. */
public class AddressDiscoveryStepEventHandler extends AbstractAsyncEventHandler {
	
	private AddressDiscoveryStepImpl step;

	public AddressDiscoveryStepEventHandler(AddressDiscoveryStepImpl addressDiscoveryStep) {
		step = addressDiscoveryStep;
	}

	public void doHandleEvent(Event event) {
		step.doHandleEvent(event);
	}

}
