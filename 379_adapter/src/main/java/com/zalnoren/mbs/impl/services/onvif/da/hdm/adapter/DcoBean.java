/*
 * Holder that pairs a device-class provider id with an ONVIF service and its device-class objects;
 * the array is stored and returned as given, without copying.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;

public class DcoBean {

	
	private String dcProviderId;
	
	private OnvifService onvifService;
	
	private OnvifDcSpi[] dcos;

	public DcoBean(String dcProviderId, OnvifService onvifService, OnvifDcSpi[] dcos) {
		this.dcProviderId = dcProviderId;
		this.onvifService = onvifService;
		this.dcos = dcos;
	}

	public String getDcProviderID() {
		return dcProviderId;
	}

	public OnvifService getOnvifService() {
		return onvifService;
	}

	public OnvifDcSpi[] getDcos() {
		return dcos;
	}
}
