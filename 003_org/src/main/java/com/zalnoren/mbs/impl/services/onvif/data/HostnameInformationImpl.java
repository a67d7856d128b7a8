package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.HostnameInformation;

/**
 * A concrete implementation of the {@link HostnameInformation}
 * interface which holds information about the host name. 
 */
public class HostnameInformationImpl implements HostnameInformation {
	private boolean isFromDHCP;
	private String name;
	
	/**
	 * The name is stored as given, so null is kept and returned unchanged.
	 */
	public HostnameInformationImpl(boolean isFromDHCP, String name) {
		this.isFromDHCP = isFromDHCP;
		this.name = name;
	}

	public boolean isFromDHCP() {
		return isFromDHCP;
	}

	public String getName() {
		return name;
	}
}
