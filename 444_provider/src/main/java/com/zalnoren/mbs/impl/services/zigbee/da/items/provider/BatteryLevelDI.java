/*
 * Exposes a battery level reading as a dimensionless Sensor value on top of
 * AbstractDeviceClassObjectV3. The "value" property is bound to attribute 33 through
 * getAttributeIdsForProperty, and attributeValueToPropertyValue turns that attribute's raw number
 * into a quantity in SI.ONE, which getValue then casts back. The range is fixed and shared by
 * every instance. The descriptive attributes are filled once in the constructor. Reporting
 * defaults come from the superclass, with only the reportable change replaced.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider-specific class for BatteryLevel device class. Extends
 * AbstractDeviceClassObjectV3 for the common code
 */
public class BatteryLevelDI extends AbstractDeviceClassObjectV3 implements Sensor<Dimensionless> {
	/**
	 * Filled once in the constructor; getAttributes hands out this same map object, so callers see
	 * and share the live instance rather than a copy.
	 */
	private final Map<String, String> fiAttribs = new HashMap<String, String>();

	private static final int MIN_LEVEL = 0;
	private static final int MAX_LEVEL = 200;
	
	/**
	 * Static and therefore shared by all instances: the range runs from 0 to 200 in steps of 1,
	 * all in SI.ONE, and getRange returns this one object each time.
	 */
	private static final Range<Dimensionless> range = new Range<Dimensionless>(new Dimensionless(new Integer(MIN_LEVEL), SI.ONE),
			new Dimensionless(new Integer(MAX_LEVEL), SI.ONE), new Dimensionless(new Integer(1), SI.ONE), null);

	// Configuration default values
	private static final Integer REPORTABLE_CHANGE = new Integer(1);

	public BatteryLevelDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(), 
				Sensor.class.getName(), null, new int[] {1}, 1, log);
		fiAttribs.put("da.quantity", Dimensionless.class.getName());
		fiAttribs.put("da.sensor.medium", "battery");
		fiAttribs.put("da.sensor.type", "level");
	}

	public Dimensionless getValue() throws IOException {
		// The cast depends on attributeValueToPropertyValue having converted attribute 33 into a
		// quantity before the value reaches the property.
		return (Dimensionless) getProperty("value");
	}

	public Range<Dimensionless> getRange() throws IOException {
		return range;
	}

	// implement inherited API
	
	public String[] getPropertyNames() {
		// "range" is listed as a property, but getAttributeIdsForProperty returns null for it; its
		// value comes only from the static field via getRange.
		return new String[] { "range", "value" };
	}

	public String[] getOperationNames() {
		// Null means no operations, which matches getCommandIdForOperation returning null for
		// every name.
		return null;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("value".equals(property)) {
			// battery remaining attribute
			return getAttributeIdentifiers(33);
		}

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {

		return null;
	}

	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier aid) {
		// Keeps every other setting the superclass chooses and replaces only the reportable
		// change, so a change of a single unit already counts as reportable.
		AttributeReportingConfiguration _default = super.getDefaultReportingConfiguration(aid); 
		
		_default.setReportableChange(REPORTABLE_CHANGE);
		
		return _default;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// Only attribute 33 is converted; any other attribute passes through unchanged. For
		// example, a raw 150 becomes 150 in SI.ONE, and the cast requires the raw value to be a
		// Number.
		if (33 == attributeId.getId()) {
			return UnitUtil.createQuantity((Number) value, SI.ONE);
		}
		return value;
	}

	public Map<String, ?> getAttributes() {
	
		return fiAttribs;
	}
}
