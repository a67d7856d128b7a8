package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.se;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.USCustomary;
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

public class MeterTotalSensorDI <Q extends Quantity<Q>> 
	extends AbstractDeviceClassObjectV3
	implements Sensor<Q>
{
	/** The array of metering cluster attributes IDs. */
	private final static int [] AID = new int[] {
		774, // metering device type
			768, // unit of measure
			769, // multiplier
			770, // divisor
	};
        
	/** The static attributes of this concept instance. */
	private final Map<String, String> fiAttribs;
	/** The multiplier. */
	private int multiplier;
	/** The divisor. */
	private int divisor;
	/** The total value. */
	private Quantity<Q> totalValue;
	/** The range. */
	private Range<Q> range;
	/** The unit of measure. */
	private Unit unit;
	/** Whether the data has BCD format. */
	private boolean bcdFormat;
	/** Whether this is a total consumption/productions. */
	private final boolean flowIn;
	
	/**
	 * Constructor.
	 *
	 * @param zbHomeDevice the ZigBee protocol adapter
	 * @param spi the DA service management interface
	 * @param log the Log
	 * @param flowIn flag indicating that is consumer
	 */
	public MeterTotalSensorDI(HomeDeviceSpiAccess zbHomeDevice, 
		HomeDeviceAdminSpiAccess spi, Log log, boolean flowIn) {
		// 1794 is the metering cluster ID whose attributes AID and IDs 0 and 1 refer to.
		super(zbHomeDevice, spi, Sensor.class.getName(), null, 1794, log);
		this.flowIn = flowIn;
		fiAttribs = new HashMap<String, String>();
		// Chosen from flowIn: a consumer reads summation delivered, a producer summation received.
		fiAttribs.put("da.characteristic", flowIn 
			? "consumption"
			: "production");
	}
	
	/**
	 * Gets the range on the period in which this sensor can be tuned. The
	 * range contains the minimal / maximal values of the interval in which the
	 * sensor is able to work.
	 * 
	 * @return the tuning range on the sensor
	 * @throws IOException if any error occurs during operation execution on the 
	 * item; e.g. the item is no longer available, communication error, etc.
	 */
	public Range<Q> getRange() throws IOException {
		return range;
	}

	/**
	 * Gets the current value of the sensor.
	 * @return current value of the sensor
	 * @throws IOException if any error occurs during operation execution on the 
	 * item; e.g. the item is no longer available, communication error, etc.
	 */
	@Override
	public Q getValue() throws IOException {
		if (totalValue != null) {
			try {
				// A total read during prepare() is returned once and then cleared, so only the
				// first call avoids a device read; later calls go through getProperty("value").
				return (Q) totalValue;
			} finally {
				totalValue = null;
			}
		}
		return (Q) getProperty("value");
	}
	
	/**
	 * Calculates all information at DAnchor attach time which we already know.
	 * This means that all info must be calculated before registration as
	 * DSensor. This is why this is done in an overridden prepare().
	 * @return true in case of success and false on failure
	 */
	@Override
	public boolean prepare() {
		AttributeIdentifier [] aid = new AttributeIdentifier[AID.length];
		for (int i = 0; i < aid.length; ++i) {
			aid[i] = getAttributeIdentifier(AID[i]);
		}
		// current summation delivered (0) or received (1)
		AttributeIdentifier attrId = flowIn 
			? getAttributeIdentifier(0)
			: getAttributeIdentifier(1);
		Object [] values = null;
		
		// Any read failure aborts prepare(), leaving range and unit unset.
		try {
			values = readPreparedAttributes(aid, new AttributeIdentifier[] {attrId});
		} catch (IOException e) {
			log.error("[MeterTotalSensorDI] Could not get attributes of Metering cluster"
				+ " for ZigBee device " + zbHomeDevice.getUID(), e);
			return false;
		}

		// The indexes follow the order of AID, with the summation attribute last at index 4;
		// reordering AID breaks these casts.
		if (!calculateMedium((Integer) values[0]) //medium
		 || !calculateUnitOfMeasure((Integer) values[1])) //unit
		{
			return false;
		}
		// the high bit of the unit of measure marks BCD data
		bcdFormat = (0x80 == (((Integer) values[1]).intValue() 
			& 0x80));
		
		// Scaling is applied only when both values are read; otherwise the earlier values stay,
		// and with zero either of them the raw value is used unscaled.
		if (values[2] != null && values[3] != null) {
			multiplier = ((Integer) values[2]).intValue();
			divisor = ((Integer) values[3]).intValue();
		}
		if (values[4] != null) {
			// This runs after bcdFormat, multiplier, divisor and unit are set, because the
			// conversion depends on all of them.
			totalValue = (Quantity<Q>) attributeValueToPropertyValue(attrId, values[4]);
		}
		// The upper range bound scales by the same divisor and multiplier as readings; e.g.
		// divisor 1000 and multiplier 1 give 2.81474976710655E11.
		double maxV = 2.81474976710655E14; // largest unsigned 48-bit value
		if (multiplier != 0
		 && divisor != 0) {
			maxV = maxV / divisor * multiplier;
		}
		range = new Range<Q>(UnitUtil.createQuantity(new Double(0), unit)
			, UnitUtil.createQuantity(new Double(maxV), unit), null, null);
		// By this point unit is non-null, as calculateUnitOfMeasure returned true only then.
		fiAttribs.put("da.quantity", unit.getQuantityType().getName());
		return true;
	}

	/**
	 * Gets the names of the attributes of this <code>DeviceObject</code>, that contains the 
	 * required and optional properties of this <code>DeviceObject</code>.
	 * 
	 * @return the list of property names
	 */
	public String[] getPropertyNames() {
		return new String [] { 
				"range",
				"value",
		};
	}

	/**
	 * Gets the names of the operations of this <code>DeviceObject</code>, that contains the 
	 * required and optional operations.
	 * 
	 * @return the list of operation names
	 */
	public String[] getOperationNames() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObject#getAttributeIdsForProperty(java.lang.String)
	 */
	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		// Only "value" maps to an attribute; "range" is computed in prepare() and served from the
		// field.
		if ("value".equals(property)) {
			if (flowIn) {
				return getAttributeIdentifiers(0);
			} else {
				return getAttributeIdentifiers(1);
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObject#getCommandIdForOperation(java.lang.String)
	 */
	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObject#attributeValueToPropertyValue(com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier, java.lang.Object)
	 */
	@Override
	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId,
		Object value) {
		if (attributeId.getId() == 0
		 || attributeId.getId() == 1) {
			double dV;
			if (bcdFormat) {
				// BCD readings are decoded by printing the raw bits as hex and parsing those
				// digits as decimal, so 0x1234 becomes 1234; a hex digit above 9 makes parseLong
				// throw NumberFormatException.
				String strV = Long.toHexString(((Long) value).longValue());
				dV = Long.parseLong(strV);
			}
			else {
				dV = ((Number) value).doubleValue();
			}
			// Division comes before multiplication, the same order as the range bound; e.g. raw
			// 12345 with divisor 1000 and multiplier 1 gives 12.345.
			if (multiplier != 0
			 && divisor != 0) {
				dV = (dV / divisor * multiplier);
			}
			return UnitUtil.createQuantity(new Double(dV), unit);
		}
		return value;
	}

	/**
	 * Gets the default report configuration for the specified attribute.
	 * 
	 * @param attributeId the id of the attribute
	 * @return the default report configuration for the attribute
	 */	
	@Override
	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
		AttributeReportingConfiguration config = super.getDefaultReportingConfiguration(attributeId);
		// Attribute 0 is summation delivered and 1 is summation received; both report on a raw
		// change of 5.
		if (0 == attributeId.getId()) {
			config.setReportableChange(new Long(5L));
		}
		if (1 == attributeId.getId()) {
			config.setReportableChange(new Long(5L));
		}
		
		return config;
	}
	
	
	/**
	 * Gets the static attributes of this <code>DeviceObject</code>, (e.g. characteristics, types, etc.)
	 * @return the attributes
	 */
	public Map<String, ?> getAttributes() {
		return fiAttribs;
	}
	
	/**
	 * Analyze medium/type code.
	 * 
	 * @param typeCode the type code
	 * @return true if valid
	 */
	private boolean calculateMedium(Integer typeCode) {
		// A null code is accepted only if no medium was recorded before; an earlier
		// "da.sensor.type" does not count.
		if (typeCode == null) {
			return fiAttribs.get("da.sensor.medium") == null;
		}
		// The medium is set only once; later calls keep the first value but still return true.
		if (fiAttribs.get("da.sensor.medium") == null) {
			switch (typeCode.intValue()) {
				case 0: // electric
				{
					fiAttribs.put("da.sensor.medium", "electricity");
					break;
				}
				case 1: // gas
				case 128:
				{
					fiAttribs.put("da.sensor.medium", "gas");
					break;
				}
				case 2: // water
				case 129:
				{
					fiAttribs.put("da.sensor.medium", "water");
					break;
				}
				// Thermal, heat, pressure and cooling codes set "da.sensor.type" instead of the
				// medium, so a later call with one of them still enters the switch.
				case 3: // thermal
				case 5: // heat
				case 130:
				case 132:
				{
					fiAttribs.put("da.sensor.type", "heating");
					break;
				}
				case 4: // pressure
				case 131:
				{
					fiAttribs.put("da.sensor.type", "pressure");
					break;
				}
				case 6: // cooling
				case 133:
				{
					fiAttribs.put("da.sensor.type", "cooling");
					break;
				}
				default:
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Analyze unit code.
	 * 
	 * @param unitCode the unit code
	 * @return true if valid
	 */
	private boolean calculateUnitOfMeasure(Integer unitCode) {
		// The unit is fixed by the first non-null code; later codes are ignored.
		if (unit == null
		 && unitCode != null) {
			// The high bit marks BCD data and is masked off here, so 0x80 and 0x00 map to the same
			// unit.
			switch (0x7f & unitCode.intValue()) {
				case 0: //units kW and kWh
					unit = SI.KILO(SI.WATT_HOUR);
					break;
				case 1: //units m3/hour and m3
					unit = SI.CUBIC_METRE_PER_HOUR;
					break;
				case 2: //units ft3/hour and ft3
					unit = Imperial.CUBIC_FOOT_PER_HOUR;
					break;
				case 3: //units CCF/hour and CCF, hundreds of cubic feet
					unit = SI.HECTO(Imperial.CUBIC_FOOT_PER_HOUR);
					break;
				case 4: //units US gallons per hour and US gallons
					unit = USCustomary.LIQUID_GALLON_PER_HOUR;
					break;
				case 5: //units imperial gallons per hour and imperial gallons
					unit = Imperial.GALLON_PER_HOUR;
					break;
				case 6: //units BTU/hour and BTU
					unit = Imperial.BRITISH_THERMAL_UNIT_PER_HOUR;
					break;
				case 7: //units litres per hour and litres
					unit = SI.LITRE_PER_HOUR;
					break;
				case 8: //units kPa (gauge)
					// Pressure units overwrite the consumption/production characteristic set in
					// the constructor.
					fiAttribs.put("da.characteristic", "gauge");
					unit = SI.KILO(SI.PASCAL);
					break;
				case 9: //units kPa (absolute)
					fiAttribs.put("da.characteristic", "absolute");
					unit = SI.KILO(SI.PASCAL);
					break;
				case 10: //units MCF/hour and MCF, thousands of cubic feet
					unit = SI.KILO(Imperial.CUBIC_FOOT_PER_HOUR);
					break;
				case 12:
					unit = SI.MEGA(SI.WATT);
					break;
				default:
					//try to pass on dimensionless
					unit = SI.ONE;
					break;
			}
		}
		return unit != null;
	}
}
