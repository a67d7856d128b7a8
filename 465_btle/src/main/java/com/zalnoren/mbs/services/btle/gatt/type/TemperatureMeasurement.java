package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class represents the Temperature Measurement Characteristic.
 */
public class TemperatureMeasurement {

	/**
	 * Set if the value is in degrees Fahrenheit, otherwise it is in degrees
	 * Celsius.
	 */
	private static final short TEMPERATURE_UNITS = 0x01;

	/**
	 * Set if the Time Stamp field is present.
	 */
	private static final short TIME_STAMP = 0x02;

	/**
	 * Set if the Temperature Type field is present.
	 */
	private static final short TEMPERATURE_TYPE = 0x04;

	/**
	 * The flags field that contains information about which fields of the
	 * Temperature Measurement characteristic value field are present.
	 */
	private final short flags;
	
	/**
	 * The temperature measurement value; it is not parsed from the data.
	 */
	private float tempValue;
	
	/**
	 * The temperature measurement unit.
	 * Celsius is 'C',
	 * Fahrenheit is 'F'.
	 */
	private final String tempUnit;
	
	/**
	 * The real time stamp value.
	 */
	private DateTime timestamp;
	
	/**
	 * The temperature type value.
	 */
	private TemperatureType tempType;

	/**
	 * The data which this {@link TemperatureMeasurement}
	 * represents.
	 */
	private final byte[] data;

	/**
	 * Constructs a new TemperatureMeasurement with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 * 			  
	 * @throws IllegalArgumentException if data is insufficient.
	 */
	public TemperatureMeasurement(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("Insufficient data: null");
		}
		
		int length = data.length;
		// the optional fields start after the flags octet and the 4-octet temperature value
		int index = 5;
		
		// An empty array is rejected here, before the flags octet is read.
		if (length < 1) {
			throw new IllegalArgumentException("Insufficient data: " + length);
		}
		
		// the flags are in the first byte; 17 is the unsigned 8-bit value format
		flags = (short) BtUtils.characteristicGetIntValue(data, 17, 0);
		
		// Bit 0x01 chooses the unit; when it is clear the unit is Celsius.
		boolean isFahrenheit = (flags & TEMPERATURE_UNITS) != 0;
		tempUnit = isFahrenheit ? "F" : "C";
		if ((flags & TIME_STAMP) != 0) {
			// The time stamp takes the seven octets just after the temperature value; the flags
			// are at 0, the value at 1..4 and the stamp at 5..11.
			index += 7;
			
			if (index > length) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for TIME_STAMP");
			}
			
			byte[] temp = new byte[7];
			System.arraycopy(data, index - 7, temp, 0, temp.length);
			
			// When the flag is clear, timestamp stays null.
			timestamp = new DateTime(temp);
		}
		
		if ((flags & TEMPERATURE_TYPE) != 0) {
			// The type octet sits just after the time stamp when both are present, or just after
			// the temperature value otherwise; the check covers that position.
			if (index >= length) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for TEMPERATURE_TYPE");
			}
			
			short type = (short) BtUtils.characteristicGetIntValue(data, 17, index);
			// An unknown type value leaves tempType null, the same as when the flag is clear.
			tempType = TemperatureType.getTemperatureType(type);
		}
		
		// The caller's array is kept without copying.
		this.data = data;
	}

	/**
	 * Returns the temperature measurement value.
	 * 
	 * @return the float value of this {@link TemperatureMeasurement}.
	 */
	public float getTemperatureMeasurement() {
		// Always 0 here, since the constructor never assigns tempValue.
		return tempValue;
	}
	
	/**
	 * Returns the temperature measurement unit.
	 * 
	 * @return the String value of this {@link TemperatureMeasurement}.
	 */
	public String getTemperatureMeasurementUnit() {
		return tempUnit;
	}

	/**
	 * Returns the timestamp of this {@link TemperatureMeasurement}.
	 * 
	 * @return the {@link DateTime} value of this {@link TemperatureMeasurement}.
	 */
	public DateTime getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the temperature type of this {@link TemperatureMeasurement}.
	 * 
	 * @return the {@link TemperatureType} value of this {@link TemperatureMeasurement}.
	 */
	public TemperatureType getTemperatureType() {
		return tempType;
	}

	/**
	 * Returns the data which this {@link TemperatureMeasurement} represents.
	 * 
	 * @return the data which this class represents.
	 */
	public byte[] getBytesData() {
		return data;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		
		StringBuilder value = new StringBuilder(100);
		// The label in the output reads BloodPressureMeasurement even though this is the
		// temperature class.
		value.append("[BloodPressureMeasurement] flags: ").append(flags)
			 .append(", value: ").append(tempValue)
			 .append(", unit: ").append(tempUnit)
			 .append(", timestamp: ").append(timestamp)
			 .append(", type: ").append(tempType);

		return value.toString();
	}

}
