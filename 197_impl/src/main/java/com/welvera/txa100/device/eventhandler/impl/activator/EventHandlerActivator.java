/*
 * Switches every activatable handler on or off together. It loops over whatever collection the
 * factory returns and calls activate or deactivate on each handler. The factory is asked again on
 * each call, so the set matches the factory at that moment.
 */
package com.welvera.txa100.device.eventhandler.impl.activator;

import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.txa100.device.eventhandler.impl.manager.DeviceEventHandlerFactory;

public class EventHandlerActivator {
	
	DeviceEventHandlerFactory deviceEventHandlerFactory;
	
	public EventHandlerActivator(DeviceEventHandlerFactory deviceEventHandlerFactory) {
		this.deviceEventHandlerFactory = deviceEventHandlerFactory;
	}

	public void activate() {
		
		for(ActivatableEventHandler activatableEventHandler : deviceEventHandlerFactory.getActivatableEventHandlers()) {
			activatableEventHandler.activate();
		}
		
	}
	
	public void deactivate() {
		for(ActivatableEventHandler activatableEventHandler : deviceEventHandlerFactory.getActivatableEventHandlers()) {
			activatableEventHandler.deactivate();
		}
	}

}
