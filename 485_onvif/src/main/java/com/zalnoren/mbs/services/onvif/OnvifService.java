package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.Capabilities;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The main ONVIF service.
 */
@ProviderType
public interface OnvifService {

	/**
	 * Gets the mandatory service ID
	 *
	 * @return a unique ID for this service.
	 */
	String getId();

	/**
	 * Returns the service's capabilities.
	 *
	 * The methods returns <code>null</code> if they are not provided for this service.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	Capabilities getServiceCapabilities() throws OnvifException;

}
