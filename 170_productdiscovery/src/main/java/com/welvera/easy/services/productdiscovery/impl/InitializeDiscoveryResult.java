/*
 * Carries what a profile's discovery initialisation returns: the frames sent in the discovery
 * request and the filter string set on the APCI handler's registration.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.List;

public class InitializeDiscoveryResult {

	private List<cEMI> frames;

	private String eventFilter;

	/**
	 * Starts with an empty frame list and an empty filter string, so neither getter returns null
	 * unless null is set.
	 */
	public InitializeDiscoveryResult() {
		this.frames = new ArrayList<cEMI>();
		this.eventFilter = "";
	}

	public InitializeDiscoveryResult(List<cEMI> frames, String eventFilter) {
		this.frames = frames;
		this.eventFilter = eventFilter;
	}

	public List<cEMI> getFrames() {
		return frames;
	}

	public void setFrames(List<cEMI> frames) {
		this.frames = frames;
	}

	public String getEventFilter() {
		return eventFilter;
	}

	public void setEventFilter(String eventFilter) {
		this.eventFilter = eventFilter;
	}

}
