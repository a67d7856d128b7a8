package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.async.GetDCOPropertyAsyncRequest;

/*
 * This class represents the asynchronous request for getting a property
 * of a device object of a device extracted by given object class from a device.
 */

public class GetPropertyRequestImpl extends DCORequest 
		implements GetDCOPropertyAsyncRequest {

	/*
	 * The property's name to be retrieved by the get operation of the request.
	 */
	private String property;
	
	public GetPropertyRequestImpl(HomeDevice device, String deviceClass, 
			String property, long timeToLive) {
		// A null access control context is passed, unlike the set and operation requests, which
		// take one from their caller.
		super(device, deviceClass, timeToLive, null);
		this.property = property;
	}
	
	/**
	 * Gets the name of the property that will be retrieved by this request.
	 * @return The required property's name
	 */
	public String getDCOProperty() {
		return property;
	}
		
	/**
	 * Gets all information about this request.
	 * @return A string representation of the information for this request
	 */
	public String getDebugInfo() {
		StringBuffer debugInfo = new StringBuffer(128);
		debugInfo.append(" device : ");
		debugInfo.append(device.getUID());
		debugInfo.append(", device class : ");
		debugInfo.append(deviceClass);
		debugInfo.append(", property : ");
		debugInfo.append(property);
		debugInfo.append(" timeToLive : ");
		debugInfo.append(timeToLive);
		return debugInfo.toString();
	}

	/**
	 * Gets the type of the request.
	 * @return The type of the request
	 */
	public byte getRequestType() {
		// Type code 2. Each request class returns a distinct value: set is 1, get is 2, operation
		// is 3, zone set is 4.
		return 2;
	}
}
