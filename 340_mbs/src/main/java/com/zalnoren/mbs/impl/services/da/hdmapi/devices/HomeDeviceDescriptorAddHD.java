package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;

import java.util.Map;

/**
 * Descriptor for adding a device; any property error aborts construction with an exception.
 */
public final class HomeDeviceDescriptorAddHD extends HomeDeviceDescriptorApi {
	
	public HomeDeviceDescriptorAddHD(DACore da, AdapterInternal adapterInternal, Map<?, ?> allProperties) {
		super(da, adapterInternal);
		// Called after super() so that the overridden template hooks run on a fully constructed
		// base.
		init(allProperties);
	}
	
	//*** Methods from the template
	
	protected void processValueNotString(Object key, String property, Object value) {
		// The key is matched case-insensitively; a String[] value is accepted here, a plain String
		// is handled in the superclass.
		if ( property.equalsIgnoreCase("device.classes") ) {
			initDeviceClasses(key, value);
		} else { //process the value in the super class
			super.processValueNotString(key, property, value);
		}
	}
	
	private void initDeviceClasses(Object key, Object value) {
		if (value == null) {
			deviceClasses = null;
			return;
		}
		if (value instanceof String[]) {
			deviceClasses = (String[])value;
		} else {
			// Any other non-string type is reported as an error, which trackErrorProperty turns
			// into an exception.
			trackErrorPropertyInternal(null, "The value of property key '"+key+"' must be instance of String or String[]. It's "+
					value.getClass().getName());
		}
	}
	
	protected void allPropertiesProcessed() {
		// When the adapter's create argument has no FI classes, the given device classes are
		// discarded.
		if (Utility.hasCreateArgumentWithoutFIClasses(adapterInternal)) {
			deviceClasses = null;
		}
	}
	
	protected void initFinish() {
		// Mandatory properties are checked before the type properties are rewritten, and before
		// the superclass finishes.
		checkMandatoryAdapterProperties(adapterInternal);
		setCorrectDCTypeProperties(adapterInternal);
		
		super.initFinish();
	}

	
	/**
	 * Checks the mandatory properties of the adapter and of the device classes
	 * given for the device against the spiProperties.
	 * 
	 * @param adapterInternal the parent adapter
	 */
	private void checkMandatoryAdapterProperties(AdapterInternal adapterInternal) {
		// A null class name checks the adapter's own mandatory properties; each device class is
		// then checked.
		adapterInternal.checkMandatoryProperties(null, spiProperties);
		if (deviceClasses != null) {
			for (int i = 0; i < deviceClasses.length; i++) {
				adapterInternal.checkMandatoryProperties(deviceClasses[i], spiProperties);
			}
		}
	}
	
	
	private void setCorrectDCTypeProperties(AdapterInternal adapterInternal) {
		String[] adapterDCs = adapterInternal.getDeviceClasses();
		if (adapterDCs == null || additionalProperties.size() == 0) {
			return;
		} else {
			String dcTypeKey;
			String dcTypeProvidedValue;
			// For each adapter class, a "<class>.type" entry is moved from the additional
			// properties into the SPI properties.
			for (int i = adapterDCs.length; i-->0; ) { //reverse order
				//set correct the type property of a device class, if the adapter provides a specific value for it
				dcTypeKey = adapterDCs[i] + ".type";
				dcTypeProvidedValue = additionalProperties.remove(dcTypeKey);
				if (dcTypeProvidedValue == null) {
					continue;
				}
				// The value may be replaced by the adapter; a null result leaves the entry out of
				// the SPI properties.
				dcTypeProvidedValue = adapterInternal.getAdapterProvidedDCType(
						dcTypeProvidedValue,
						 adapterDCs[i], adapter, false);
				if (dcTypeProvidedValue != null) {
					spiProperties.put(dcTypeKey, dcTypeProvidedValue);
				}
				// Stops early once no additional properties remain.
				if (additionalProperties.size() == 0) {
					return; //there is no need to process the remaining classes
				}
			} //end for each device class
		}
	}
	
	/**
	 * Errors are fatal for an add, unlike in HomeDeviceDescriptorSetProperties.
	 */
	protected void trackErrorProperty(Object key, String message) {
		throw new IllegalArgumentException(message);
	}


}
