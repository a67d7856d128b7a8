package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.async.SetDCOPropertyAsyncRequest;

import java.security.AccessControlContext;

/*
 * This class represents the asynchronous request for setting a property of a 
 * device object of a device extracted by given object class from a device.
 */

public class SetPropertyRequestImpl extends DCORequest 
		implements SetDCOPropertyAsyncRequest {

	/*
	 * The property's name to be set by the request.
	 */
	private String property;
	
	/*
	 * The property's value to be set by the request.
	 */
	private Object value;
	
	public SetPropertyRequestImpl(HomeDevice device, String deviceClass, 
			String property, Object value, long timeToLive, 
			AccessControlContext acc) {
		super(device, deviceClass, timeToLive, acc);
		this.property = property;
		this.value = value;
	}

	/**
	 * Gets the property's value to be set by this request.
	 * @return The value of the property that has to be set
	 */
	public Object getDCOPropertyValue() {
		return value;
	}
	
	/**
	 * Gets the property's name to be set by this request.
	 * @return The name of the property that has to be set
	 */
	public String getDCOProperty() {
		return property;
	}
		
	/**
	 * Gets all information about this request.
	 * @return  A string representation of the information for this request
	 */
	public String getDebugInfo() {
		StringBuffer debugInfo = new StringBuffer(128);
		debugInfo.append(" device : ");
		debugInfo.append(device.getUID());
		debugInfo.append(", device class : ");
		debugInfo.append(deviceClass);
		debugInfo.append(", property : ");
		debugInfo.append(property);
		debugInfo.append(" value : ");
		debugInfo.append(value);
		debugInfo.append(" timeToLive : ");
		debugInfo.append(timeToLive);
		return debugInfo.toString();
	}

	/**
	 * Gets the type of the request. 
	 * @return The type of the request
	 */
	public byte getRequestType() {
		// Type code 1, distinct from the other request types.
		return 1;
	}
}
