package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.Illuminance;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.quantity.VolumetricFlowRate;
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
 * Device integration of a Sensor implementation.
 *
 * @param <Q> Physical quantity of the sensor's value.
 */
public class SensorDI<Q extends Quantity<Q>> extends AbstractDeviceClassObjectV3
	implements com.zalnoren.mbs.services.da.items.Sensor<Q> {

	/**
	 * Holds the available key/value pairs that identify this item
	 */
	private final Map<String, String> fiAttribs;

	// Attributes
	private static final int MEASURED_VALUE_ATTRIBUTE = 0x0000;
	/**
	 * Min and max are read once in prepare to build the range; the measured value is read both
	 * there and on demand.
	 */
	private static final int MIN_MEASURED_VALUE_ATTRIBUTE = 0x0001;
	private static final int MAX_MEASURED_VALUE_ATTRIBUTE = 0x0002;

	/**
	 * The range this sensor service is allowed to determine the quantity in.
	 *
	 * if null, there are no such service, or there's no such information.
	 */
	private Range<Q> range = null;

	/**
	 * Current value, cached.
	 */
	private Quantity bValue = null;

	public SensorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi,
	                int clusterId,
	                Log log) {
		super(zbHomeDevice, spi, com.zalnoren.mbs.services.da.items.Sensor.class.getName(), null, clusterId,
			log);

		this.fiAttribs = new HashMap<String, String>();
		// Only the five measurement clusters get attributes; any other cluster id leaves the map
		// empty and convert returns null.
		switch (clusterId) {
			case 1024: // illuminance measurement
				fiAttribs.put("da.quantity", Illuminance.class.getName());
				break;
			case 1026: // temperature measurement
				fiAttribs.put("da.quantity", Temperature.class.getName());
				break;
			case 1027: // pressure measurement
				fiAttribs.put("da.quantity", Pressure.class.getName());
				break;
			case 1028: // flow measurement
				fiAttribs.put("da.quantity", VolumetricFlowRate.class.getName());
				break;
			case 1029: // relative humidity measurement
				fiAttribs.put("da.quantity", Dimensionless.class.getName());
				fiAttribs.put("da.sensor.type", "humidity");
				break;
		}
	}

	public boolean prepare() {
		try {
			// One combined read returns min, max and then the measured value, which is why
			// values[2] is the current reading.
			Object values[] = readPreparedAttributes(new AttributeIdentifier[] {getAttributeIdentifier(MIN_MEASURED_VALUE_ATTRIBUTE),
				getAttributeIdentifier(MAX_MEASURED_VALUE_ATTRIBUTE)}, getAttributeIdentifiers(MEASURED_VALUE_ATTRIBUTE));
			range = range((Integer) values[0], (Integer) values[1]);
			bValue = convert((Integer) values[2]);
		} catch (IOException e) {
			log.error("[SensorDI] Could not read Min,Max and Current measurement of device " + zbHomeDevice.getUID(), e);
		}
		// Returns true even when the read fails, so the item stays usable and later reads fall
		// back to getProperty.
		return true;
	}

	// ---------------------- attribute/property/operation names --------------------------------------------------

	public String[] getPropertyNames() {
		return new String[]{"range", "value"};
	}

	public String[] getOperationNames() {
		return null; // no operations associated with the 'value' or 'range' properties
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String prop) {
		if ("value".equals(prop))
			return getAttributeIdentifiers(MEASURED_VALUE_ATTRIBUTE);
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String op) {
		return null; // no operations associated with the 'value' or 'range' properties
	}

	// --------------------- override reporting configuration default values

	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
		AttributeReportingConfiguration configuration = super.getDefaultReportingConfiguration(attributeId);
		if (MEASURED_VALUE_ATTRIBUTE == attributeId.getId()) {
			// Without a nonzero reportable change the device might never report small changes; 1
			// is the smallest raw step.
			configuration.setReportableChange(new Integer(1)); // at least sth.
		}
		return configuration;
	}

	// --- processing of Sensor attributes

	protected Object attributeValueToPropertyValue(final AttributeIdentifier attributeId, final Object value) {
		return attributeId.getId() == MEASURED_VALUE_ATTRIBUTE || attributeId.getId() == MIN_MEASURED_VALUE_ATTRIBUTE || attributeId.getId() == MAX_MEASURED_VALUE_ATTRIBUTE ? convert((Integer) value) : value;
	}

	public Map<String, ?> getAttributes() {
		return fiAttribs;
	}

	/**
	 * Gets the range this sensor is able to determine the quantity in.
	 *
	 * @return an implementation of <code>Range</code>.
	 * @throws IOException if the range cannot be determined for any reason.
	 */
	public Range<Q> getRange() throws IOException {
		return range;
	}

	/**
	 * Gets the current value.
	 *
	 * @return a <code>Quantity</code> of the specified type.
	 * @throws IOException if it can't be read for any reason.
	 */
	public Q getValue() throws IOException {
		// The cached value is cleared in finally, so only the first call after prepare avoids a
		// device read.
		if (bValue != null) {
			try {
				return (Q) bValue;
			} finally {
				bValue = null;
			}
		} else {
			return (Q) getProperty("value");
		}
	}

	// -------------------------------- private helpers ------------------------

	private Quantity convert(final Integer iValue) {

		if (iValue == null) {
			return null;
		}

		int value = iValue.intValue();

		switch (getCluster()) {
			case 1024: // illuminance measurement
				// 0xffff, or 0x8000 for the signed temperature and pressure values, is treated as
				// no valid measurement and gives null.
				if(value == 0xffff){
					return null;
				}
				// Illuminance is stored as 10000*log10(lux)+1, so a raw 10001 gives
				// 10^(10000/10000) = 10 lux.
				double illuminance = Math.pow(10, ((double) (value - 1) / 10000.0));
				return new Illuminance(new Double(illuminance), SI.LUX);

			case 1026: // temperature measurement
				if((value & 0xffff) == 0x8000){
					return null;
				}
				// Hundredths of a degree: raw 2150 gives 21.5 °C.
				return new Temperature(new Double(value / 100.0), SI.DEGREE_CELSIUS);

			case 1027: // pressure measurement
				if((value & 0xffff) == 0x8000){
					return null;
				}
				// Raw units are 0.1 kPa, i.e. 100 Pa each: raw 1013 gives 101300 Pa.
				return new Pressure(new Integer(value * 100), SI.PASCAL);

			case 1028: // flow measurement
				if(value == 0xffff){
					return null;
				}
				// Raw units are 0.1 m³/h: raw 25 gives 2.5 m³/h.
				return new VolumetricFlowRate(new Double(value / 10.0), SI.CUBIC_METRE_PER_HOUR);

			case 1029: // relative humidity measurement
				if(value == 0xffff){
					return null;
				}
				// Hundredths of a percent: raw 4550 gives 45.5 %.
				return new Dimensionless(new Double(value / 100.0), SI.PERCENT);

			default:
				return null;
		}
	}

	private Range range(Integer min, Integer max) {
		// The range is built only when both bounds were read; a bound that converts to null is
		// still passed into Range.
		if (min != null && max != null) {
			switch (getCluster()) {
				case 1024:
					return new Range<Illuminance>((Illuminance) convert(min), (Illuminance) convert(max), null, null);

				case 1026:
					return new Range<Temperature>((Temperature) convert(min), (Temperature) convert(max), null, null);

				case 1027:
					return new Range<Pressure>((Pressure) convert(min), (Pressure) convert(max), null, null);

				case 1028:
					return new Range<VolumetricFlowRate>((VolumetricFlowRate) convert(min), (VolumetricFlowRate) convert(max), null, null);

				case 1029:
					return new Range<Dimensionless>((Dimensionless) convert(min), (Dimensionless) convert(max), null, null);

				default:
					return null;
			}
		}
		return null;
	}
}
