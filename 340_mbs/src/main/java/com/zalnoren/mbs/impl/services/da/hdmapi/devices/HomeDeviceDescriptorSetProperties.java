/*
 * Validates a device property map for an update, adding each rejected key to a list owned by the
 * caller instead of throwing. The inherited init drives the hooks below, and a non-string
 * device.classes value, a predefined property and any tracked error all go into that shared list.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;

import java.util.ArrayList;
import java.util.Map;

public final class HomeDeviceDescriptorSetProperties extends HomeDeviceDescriptorApi {
	
	private ArrayList<Object> errorProperties;
	
	public HomeDeviceDescriptorSetProperties(DACore da, AdapterInternal adapterInternal, Map<?, ?> allProperties, ArrayList<Object> errorProperties) {
		super(da, adapterInternal);
		// Must be set before init, because init calls the hooks that append to this list.
		this.errorProperties = errorProperties;
		init(allProperties);
	}
	
	//*** Methods from the template
	
	protected void processValueNotString(Object key, String property, Object value) {
		if ( property.equalsIgnoreCase("device.classes") ) {
			errorProperties.add(key);
		} else { //process the value in the super class
			super.processValueNotString(key, property, value);
		}
	}

	/**
	 * A predefined property that the parent processes counts as an error here, so its name is
	 * recorded and true is returned.
	 */
	protected boolean isPredefinedPropertyProcessed(String property, String value) {
		if ( super.isPredefinedPropertyProcessed(property, value) ) {
			errorProperties.add(property);
			return true;
		}
		return false;
	}
	
	protected void allPropertiesProcessed() {
		//do nothing
	}	
	
	/**
	 * Recording instead of throwing lets the remaining properties still be checked after a bad
	 * one.
	 */
	protected void trackErrorProperty(Object key, String message) {
		errorProperties.add(key);
	}

}
