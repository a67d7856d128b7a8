package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Value of Cycling Power Vector characteristic.
 */
public class CyclingPowerVector {

	private static final short CRANK_REVOLUTION_DATA 				= 0x01;
	private static final short FIRST_CRANK_MEASUREMENT_ANGLE 		= 0x02;
	private static final short INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY 	= 0x04;
	private static final short INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY = 0x08;
	private static final short INSTANTANEOUS_MEASUREMENT_DIRECTION 	= 0x30;
	
	/** A {@code byte} enumerated value. To which component an instantaneous measurement is related. */
	private static final byte INSTANTANEOUS_MEASUREMENT_DIRECTION_INKNOWN 	= 0x00;
	
	/**
	 * To which component an instantaneous measurement is related.
	 * @see #DIRECTION_TANGENTIAL
	 * @see #DIRECTION_RADIAL
	 * @see #DIRECTION_LATERAL
	 */
	public static final Direction DIRECTION_INKNOWN = new Direction(INSTANTANEOUS_MEASUREMENT_DIRECTION_INKNOWN, 
																	"Unknown");
	
	/** A {@code byte} enumerated value. To which component an instantaneous measurement is related. */
	private static final byte INSTANTANEOUS_MEASUREMENT_DIRECTION_TANGENTIAL 	= 0x01;
	
	/**
	 * To which component an instantaneous measurement is related.
	 * @see #DIRECTION_INKNOWN
	 * @see #DIRECTION_RADIAL
	 * @see #DIRECTION_LATERAL
	 */
	public static final Direction DIRECTION_TANGENTIAL = new Direction(INSTANTANEOUS_MEASUREMENT_DIRECTION_TANGENTIAL, 
																	   "Tangential Component");

	/** A {@code byte} enumerated value. To which component an instantaneous measurement is related. */
	private static final byte INSTANTANEOUS_MEASUREMENT_DIRECTION_RADIAL 		= 0x02;
	
	/**
	 * To which component an instantaneous measurement is related.
	 * @see #DIRECTION_INKNOWN
	 * @see #DIRECTION_TANGENTIAL
	 * @see #DIRECTION_LATERAL
	 */
	public static final Direction DIRECTION_RADIAL = new Direction(INSTANTANEOUS_MEASUREMENT_DIRECTION_RADIAL, 
																  "Radial Component");

	/** A {@code byte} enumerated value. To which component an instantaneous measurement is related. */
	private static final byte INSTANTANEOUS_MEASUREMENT_DIRECTION_LATERAL 		= 0x03;
	
	/**
	 * To which component an instantaneous measurement is related.
	 * @see #DIRECTION_INKNOWN
	 * @see #DIRECTION_TANGENTIAL
	 * @see #DIRECTION_RADIAL
	 */
	public static final Direction DIRECTION_LATERAL = new Direction(INSTANTANEOUS_MEASUREMENT_DIRECTION_LATERAL, 
																	"Lateral Component");
	
	/** Table to map java bytes with {@link Direction} instances. */
	private static final Map<Byte, Direction> INSTANCES = new HashMap<>();
	
	static {
		INSTANCES.put(INSTANTANEOUS_MEASUREMENT_DIRECTION_INKNOWN, DIRECTION_INKNOWN);
		INSTANCES.put(INSTANTANEOUS_MEASUREMENT_DIRECTION_TANGENTIAL, DIRECTION_TANGENTIAL);
		INSTANCES.put(INSTANTANEOUS_MEASUREMENT_DIRECTION_RADIAL, DIRECTION_RADIAL);
		INSTANCES.put(INSTANTANEOUS_MEASUREMENT_DIRECTION_LATERAL, DIRECTION_LATERAL);
	}
	
	/** A {@code 8 bit} value. Bit field describes which fields are present. Mandatory.	*/ 
	private final short flags; 
	
	/**  A {@code 16 bit} value. Cumulative Crank Revolutions. */
	private int cumulativeCrankRevolutions;
	
	/**  A {@code 16 bit} value. Last Crank Event Time. */
	private int lastCrankEventTime;

	/**  A {@code 16 bit} value. First Crank Measurement Angle. */
	private int firstCrankMeasurementAngle;
	
	/**  An array of consecutive signed uint:16 values representing. Instantaneous Force Magnitude Array. */
	private short[] instantForceMagnitudeArray;
	
	/**  An array of consecutive signed uint:16 values representing. Instantaneous Torque Magnitude Array. */
	private short[] instantTorqueMagnitudeArray;

	/** Enumerated {@code byte} field indicates the data field direction which a given value represents. Mandatory. */
	private final Direction instantMeasurementDirection;

	/** The value that this instance represents as a byte array. */
	private final byte[] data;

	
	/**
	 * Creates an instance of simple POJO object from data parsed from the value of Cycling Power Vector characteristic.
	 * @param data the data from which to create a {@code CyclingPowerVector} instance.
	 * @throws IllegalArgumentException if {@code data} is null or 
	 * 							data array size is less than expected for the fields announced in the flags.
	 */
	public CyclingPowerVector(byte[] data) {
		if(data == null) {
			throw new IllegalArgumentException("Insufficient data: null");
		}

		// As in CyclingPowerMeasurement, the payload is read backwards from its last byte, here
		// with a single flags byte.
		int length = data.length;
		// NOTE: should be sorted, going from the end. Always chech if length is enough
		// Format codes: 17 - uint8, 18 - uint16, 34 - sint16
		int startIndx = length - 1;

		// An empty array gives startIndx -1 and is rejected.
		if(startIndx < 0) {
			throw new IllegalArgumentException("Insufficient data: " + length);
		}
		// FLAGS always last 8 bits
		this.flags = (short)BtUtils.characteristicGetIntValue(data, 17, startIndx);
			
		if((this.flags & CRANK_REVOLUTION_DATA) != 0) {
			// CUMULATIVE_CRANK_REVOLUTIONS: 16 bits
			startIndx -= 2;
			if(startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for CRANK_REVOLUTION_DATA");
			}
			this.cumulativeCrankRevolutions = BtUtils.characteristicGetIntValue(data, 18, startIndx);

			// LAST_CRANK_EVENT_TIME: 16 bits
			startIndx -= 2;
			if(startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for CRANK_REVOLUTION_DATA");
			}
			this.lastCrankEventTime = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		if((this.flags & FIRST_CRANK_MEASUREMENT_ANGLE) != 0) {
			// FIRST_CRANK_MEASUREMENT_ANGLE: 16 bits
			startIndx -= 2;
			if(startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for FIRST_CRANK_MEASUREMENT_ANGLE");
			}
			this.firstCrankMeasurementAngle = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		// INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY and INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY are of 
		// varying length and fill the remaining startIndx bytes, so startIndx should be a multiple
		// of 2, as there are sets of 2 bytes (16 bits)
		if(startIndx > 0 && (this.flags & INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY) != 0 
				&& (this.flags & INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY) != 0) {
			// Both array flags together are rejected only when bytes remain; with no bytes left,
			// the force branch below runs and yields an empty array.
			throw new IllegalArgumentException("INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY and INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY cannot be present at the same time");
		}
		if((this.flags & INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY) != 0) {
			// An odd remainder cannot split into 16-bit elements; for example 5 leftover bytes are
			// rejected, while 4 give two elements.
			if(startIndx % 2 != 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY");
			}
			//  INSTANTANEOUS_FORCE_MAGNITUDE_ARRAY: 16 bits per element
			
			int count = startIndx / 2;
			this.instantForceMagnitudeArray = new short[count];
			for(int i = 0; i < (startIndx / 2); i++) {
				// The elements run forward from index 0, element i at bytes 2i and 2i+1, unlike
				// the fixed fields read from the end.
				this.instantForceMagnitudeArray[i] = (short) BtUtils.characteristicGetIntValue(data, 34, 
																							   i * 2);
			}
		}
		else if((this.flags & INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY) != 0) {
			// INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY: 16 bits per element
			if(startIndx % 2 != 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for INSTANTANEOUS_TORQUE_MAGNITUDE_ARRAY");
			}
			// Here an array of length 0 is possible when the flag is set but no bytes remain; when
			// the flag is clear the field stays null.
			int count = startIndx / 2; 
			this.instantTorqueMagnitudeArray = new short[count];
			for(int i = 0; i < (startIndx / 2); i++) {
				this.instantTorqueMagnitudeArray[i] = (short) BtUtils.characteristicGetIntValue(data, 34, 
																								 i * 2);
			}
		}
		// else this value is not present;

		// INSTANTANEOUS_MEASUREMENT_DIRECTION: 2 bits of the flags, shifted right by 4 to get 0 to 3
		this.instantMeasurementDirection = CyclingPowerVector.getDirection((byte)((this.flags & INSTANTANEOUS_MEASUREMENT_DIRECTION) >> 4));
		
		this.data = data;
	}
	
	/**
	 * Representation Direction which a given value represents in Cycling Power Vector data.
	 */
	public static final class Direction {
		/** {@code byte} enumerated value. */
		private final byte value;
		
		/** Human redable description of the instance. */
		private final String info;
		
		Direction(byte value, String info) {
			this.value = value;
			this.info = info;
		}
		
		/**
		 * Returns the value {@code byte} of this {@code Direction}.
		 *
		 * @return the value of this {@code Direction}.
		 */
		public byte getValue() {
			return value;
		}
		
		/**
		 * Returns a human readable information of this {@code Direction}.
		 *
		 * @return a human readable information of this {@code Direction}.
		 */
		public String getInformation() {
			return info;
		}
	}

	/**
	 * Returns the corresponding instace of {@link Direction} enumerated value which is represented
	 * by {@code byte}.
	 * @param direction the enumerated value.
	 * @return the corresponding {@link Direction}.
	 * @see #DIRECTION_INKNOWN
	 * @see #DIRECTION_TANGENTIAL
	 * @see #DIRECTION_RADIAL
	 * @see #DIRECTION_LATERAL
	 */
	public static Direction getDirection(byte direction) {
		// Returns null for any byte outside 0 to 3.
		return INSTANCES.get(direction);
	}

	/**
	 * Returns the value for the 'Cumulative Crank Revolutions' field of Cycling Power Vector characteristic
	 * @return the 'Cumulative Crank Revolutions' as {@code int}. 
	 */
	public int getCumulativeCrankRevolutions() {
		return this.cumulativeCrankRevolutions;
	}
	
	/**
	 * Returns the value for the 'Last Crank Event Time' field of Cycling Power Vector characteristic
	 * @return the 'Last Crank Event Time' as {@code int}.
	 */
	public int getLastCrankEventTime() {
		return this.lastCrankEventTime;
	}

	/**
	 * Returns the value for the 'First Crank Measurement Angle' field of Cycling Power Vector characteristic.
	 * @return the 'First Crank Measurement Angle' as {@code int}.
	 */
	public int getFirstCrankMeasurementAngle() {
		return this.firstCrankMeasurementAngle;
	}

	/**
	 * Returns the value for the 'Instantaneous Force Magnitude Array' field of Cycling Power Vector characteristic.
	 * @return the 'Instantaneous Force Magnitude Array' as array of  {@code short} values.
	 * 			if this field is absent then {@code null} is returned.
	 */
	public short[] getInstantaneouseForceMagnitudeArray() {
		return this.instantForceMagnitudeArray;
	}
	
	/**
	 * Returns the value for the 'Instantaneous Torque Magnitude Array' field of Cycling Power Vector characteristic.
	 * @return the 'Instantaneous Torque Magnitude Array' as array of  {@code short} values.
	 * 			if this field is absent then {@code null} is returned.
	 */
	public short[] getInstantaneouseTorqueMagnitudeArray() {
		return this.instantTorqueMagnitudeArray;
	}

	/**
	 * Returns the value for the 'Instaneous Measurement Direction' field of Cycling Power Vector characteristic.
	 * @return the 'Instaneous Measurement Direction' as {@code Direction} value.
	 */
	public Direction getInstantaneousMeasurementDirection() {
		return this.instantMeasurementDirection;
	}

	/**
	 * Returns the byte array from which this {@code CyclingPowerVector} instance was created. 
	 * @return the byte array from which this {@code CyclingPowerVector} instance was created. 
	 */
	public byte[] getBytesData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(250);
		buf.append("[CyclingPowerVector] flags: ").append(this.flags)
		.append(", cumulativeCrankRevolutions: ").append(this.cumulativeCrankRevolutions)
		.append(", lastCrankEventTime: ").append(this.lastCrankEventTime)
		.append(", firstCrankMeasurementAngle: ").append(this.firstCrankMeasurementAngle)
		.append(", instantForceMagnitudeArray: ").append(Arrays.toString(this.instantForceMagnitudeArray))
		.append(", instantTorqueMagnitudeArray: ").append(Arrays.toString(this.instantTorqueMagnitudeArray))
		.append(", instantMeasurementDirection value: ").append(this.instantMeasurementDirection.value).append(" info: ").append(this.instantMeasurementDirection.info);
		
		return buf.toString();
	}
}
