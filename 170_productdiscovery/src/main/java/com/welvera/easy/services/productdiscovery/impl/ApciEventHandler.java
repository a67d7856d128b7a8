/*
 * Receives OSGi events on the asynchronous handler path and forwards any cEMI frame they carry,
 * under the "frame" property, to the discovery manager.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import org.osgi.service.event.Event;

public class ApciEventHandler extends AbstractAsyncEventHandler {
	
	 private final DiscoveryManager discoveryManager ;
	 
	 public DiscoveryManager getDiscoveryManager() {
		return discoveryManager;
	}

	public ApciEventHandler(final DiscoveryManager discoveryManager){
		 this.discoveryManager = discoveryManager;
	}
	 
	public void doHandleEvent(Event event) {
		if (event != null) {
			// A null event or an event without a frame is dropped silently; a property of another
			// type would fail this cast.
			final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			if (frame != null) {
				discoveryManager.onCemiFrameReceived(frame);
			}
		}
	}
}
