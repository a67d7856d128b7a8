/*
 * Holds the API-side and SPI-side multicast managers as plain settable references, with no logic
 * of its own.
 */
package com.zalnoren.mbs.impl.services.da.internal.multicast;

/** Entry class for multicast operations. */ 
public class MulticastManager {

	private ApiMulticastManager apiMulticastManager;
	private SpiMulticastManager spiMulticastManager;

	/**
	 * Returns null until setApiMulticastManager runs, since the field starts unset; the SPI getter
	 * behaves the same way.
	 */
	public ApiMulticastManager getApiMulticastManager() {
		return apiMulticastManager;
	}

	public void setApiMulticastManager(ApiMulticastManager apiMulticastManager) {
		this.apiMulticastManager = apiMulticastManager;
	}

	public SpiMulticastManager getSpiMulticastManager() {
		return spiMulticastManager;
	}

	public void setSpiMulticastManager(SpiMulticastManager spiMulticastManager) {
		this.spiMulticastManager = spiMulticastManager;
	}

}
