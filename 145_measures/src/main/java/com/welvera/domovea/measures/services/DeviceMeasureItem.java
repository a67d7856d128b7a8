/*
 * Adds to MeasureItem the two properties that tie a measure to a device: the sensor uid and the
 * name of a device property. Both are declared with access R and exposed only through getters, and
 * the binary, energy and min-max measure items extend this interface.
 */
package com.welvera.domovea.measures.services;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Functional item definition for a measure based on a device sensor
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Device measure functionnal item")
@Version("1.4.0")
public interface DeviceMeasureItem extends MeasureItem {

	/* ------------- PROPERTY ------------- */

	@Property(access = "R")
	@Description("Device sensor uid.")
	final static String PROPERTY_DEVICE_UID = "deviceUid";

	@Property(access = "R")
	@Description("Device energy property.")
	final static String PROPERTY_DEVICE_PROPERTY_NAME = "devicePropertyName";
	
	/* ------------- GETTER ------------- */
	
	@Getter(PROPERTY_DEVICE_UID)
	public String getDeviceUid();
	
	@Getter(PROPERTY_DEVICE_PROPERTY_NAME)
	public String getDevicePropertyName();
}
