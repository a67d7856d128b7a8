/*
 * Presents a device's internal temperature as a Sensor of Temperature. Attribute 0 backs the
 * "value" property; raw integer readings become Celsius quantities, and reporting for that
 * attribute is configured with a reportable change of 1. prepare reads the current value and
 * caches it, and the next getValue returns that cache before falling back to a property read. The
 * range is a fixed field, not read from the device.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Temperature;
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

public class InternalTemperatureSensorDI extends AbstractDeviceClassObjectV3 implements Sensor<Temperature> {
	/** the attributes map */
	private final Map<String, String> fiAttribs;

	/** the range */
	private final Range<Temperature> range //
	= new Range<Temperature>(//
			new Temperature(new Integer(-200), SI.DEGREE_CELSIUS), //
			new Temperature(new Integer(200), SI.DEGREE_CELSIUS), //
			new Temperature(new Integer(1), SI.DEGREE_CELSIUS), //
			null);

	/** the current temperature holder */
	private Temperature currentTemperature = null;

	/**
	 * Constructor
	 * 
	 * @param zbHomeDevice
	 * @param spi
	 * @param log
	 */
	public InternalTemperatureSensorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, Sensor.class.getName(), null, 2, log);
		fiAttribs = new HashMap<String, String>();
		fiAttribs.put("da.quantity", Temperature.class.getName());
	}

	// ********************************************************************************************************************
	// ******************************* FROM Sensor ***********************************************************************
	// ********************************************************************************************************************
	public Range<Temperature> getRange() throws IOException {
		return range;
	}

	public Temperature getValue() throws IOException {
		if (currentTemperature != null) {
			try {
				// The finally block clears the cache after the value is taken, so a prepared
				// reading is served once and later calls query the property.
				return currentTemperature;
			} finally {
				currentTemperature = null; // invalidate
			}
		}

		return (Temperature) getProperty("value");
	}

	// ********************************************************************************************************************
	// **************************** OVERRIDDEN METHODS ************************************************************************
	// ********************************************************************************************************************
	public boolean prepare() {
		try {
			// read current state
			AttributeIdentifier[] aids = getAttributeIdentifiers(0);
			Object[] values = readPreparedAttributes(null, aids);
			// On success the converted temperature is cached; on IOException the error is logged,
			// the cache stays null and prepare still returns true.
			this.currentTemperature = (Temperature) attributeValueToPropertyValue(aids[0], values[0]);
		} catch (IOException e) {
			log.error("[InternalTemperatureSensorDI] Could not read Current Temperature of device " + zbHomeDevice.getUID(), e);
		}

		return true;
	}

	public String[] getPropertyNames() {
		return new String[] { "range", "value" };
	}

	public String[] getOperationNames() {
		// No operations are offered; getCommandIdForOperation likewise maps every name to null.
		return null;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName) {
		// Only "value" maps to an attribute; "range" gets null here and is answered by getRange
		// from the field.
		if ("value".equals(propertyName)) {
			return getAttributeIdentifiers(0);
		}

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operationName) {
		return null;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// A numeric value for attribute 0 is cast to Integer and wrapped as degrees Celsius, e.g.
		// 23 becomes 23 degrees; null and other values go to the superclass.
		if (0 == attributeId.getId() && value instanceof Number) {
			// C
			return UnitUtil.createQuantity((Integer) value, SI.DEGREE_CELSIUS);
		}

		return super.attributeValueToPropertyValue(attributeId, value);
	}

	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier id) {
		AttributeReportingConfiguration conf = super.getDefaultReportingConfiguration(id);

		// For attribute 0 the reportable change is set to 1; other attributes keep the superclass
		// defaults.
		if (0 == id.getId()) {
			// C
			conf.setReportableChange(new Integer(1));
		}

		return conf;
	}

	// ********************************************************************************************************************
	// **************************** FROM FunctionalInterface ******************************************************************
	// ********************************************************************************************************************
	public Map<String, ?> getAttributes() {
		// Returns the live map holding the da.quantity entry set by the constructor.
		return fiAttribs;
	}
}
