package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.services.hdm.util.async.SetZoneDCOPropertyAsyncRequest;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.security.AccessControlContext;

/*
 * This class represents the asynchronous request for setting the property of 
 * an object of a class extracted by given object class for all devices who 
 * implement the object class situated in the expected zone.
 */

public class SetZoneRequestImpl extends ZoneRequest 
		implements SetZoneDCOPropertyAsyncRequest {

	/*
	 * The property's name to be set by the request.
	 */
	private String property;
	
	/*
	 * The property's value to be set by the request.
	 */
	private Object value;
	
	public SetZoneRequestImpl(HomeZone zone, String deviceClass, String property, 
			Object value, long timeToLive, boolean includeChildZones, 
					AccessControlContext acc) {
		super(zone, deviceClass, includeChildZones, timeToLive, acc);
		this.property = property;
		this.value = value;
	}

	/**
	 * Gets the name of the property that will be set in this request.
	 * @return The required property's name
	 */
	public String getDCOProperty() {
		return property;
	}
	
	/**
	 * Gets the property's value to be set by this request.
	 * @return The value of the property that has to be set
	 */
	public Object getDCOPropertyValue() {
		return value;
	}
	
	/**
	 * Gets all information about this request.
	 * @return A string representation of the information for this request
	 */
	public String getDebugInfo() {
		StringBuffer debugInfo = new StringBuffer(128);
		debugInfo.append(" zone : ");
		debugInfo.append(zone.getUID());
		debugInfo.append(", device class : ");
		debugInfo.append(deviceClass);
		debugInfo.append(", property : ");
		debugInfo.append(property);
		debugInfo.append(" value : ");
		debugInfo.append(value);
		debugInfo.append(" timeToLive : ");
		debugInfo.append(timeToLive);
		debugInfo.append(" include child zones : ");
		debugInfo.append(includeChildZones);
		return debugInfo.toString();
	}

	/**
	 * Gets the type of the request. 
	 * @return The type of the request
	 */
	public byte getRequestType() {
		// Type code 4, distinct from the other request types.
		return 4;
	}
}
