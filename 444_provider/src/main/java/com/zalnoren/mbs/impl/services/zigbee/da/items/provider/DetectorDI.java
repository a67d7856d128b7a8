/*
 * Presents motion detection as a boolean Detector property named "detected". That property is
 * bound to attribute 0, attributeValueToPropertyValue reduces the attribute's integer to its
 * lowest bit, and isDetected unboxes the resulting Boolean. The descriptive attribute map is
 * filled in the constructor and returned as is.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider-specific class for Detector device class. Extends
 * AbstractDeviceClassObjectV3 for the common code
 */
public class DetectorDI extends AbstractDeviceClassObjectV3 implements Detector {
	/**
	 * Filled in the constructor and returned directly by getAttributes, so callers share this
	 * instance.
	 */
	private final Map<String, String> fiAttribs = new HashMap<String, String>();
	
	public DetectorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, Detector.class.getName(), null, 1030, log);
		fiAttribs.put("da.detector.detects", "motion");
	}

	// implement inherited API

	public String[] getPropertyNames() {
		return new String[] { "detected" };
	}

	public String[] getOperationNames() {
		return null;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("detected".equals(property)) {
			// occupancy attribute
			return getAttributeIdentifiers(0);
		}

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		if (attributeId.getId() == 0) {
			int iValue = ((Integer) value).intValue();
			// Only bit 0 counts and higher bits are ignored. For example, raw 3 (binary 11) gives
			// TRUE and raw 2 (binary 10) gives FALSE. The cast requires the value to arrive as an
			// Integer.
			return ((iValue & 1) == 1) ? Boolean.TRUE : Boolean.FALSE;
		}
		return value;
	}

	public boolean isDetected() throws IOException {
		// Relies on the conversion above having stored a Boolean for "detected".
		return ((Boolean) getProperty("detected")).booleanValue();
	}

	public java.util.Map<String,?> getAttributes() {
	
		return fiAttribs;
	}
}
