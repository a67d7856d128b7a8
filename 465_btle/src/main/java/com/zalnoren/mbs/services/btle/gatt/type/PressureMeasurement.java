package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Class that represents the composite Pressure Measurement type. It contains the encapsulated
 * Blood Pressure Measurement type.
 */
public abstract class PressureMeasurement {
	// User Data fields
	public static final short USER_ID_UNKNOWN_USER = 0xFF;

	// Measurement Status fields
	public static final int BODY_MOVEMENT_DETECTION = 0x1;
	public static final int CUFF_FIT_DETECTION = 0x2;
	public static final int IRREGULAR_PULSE_DETECTION = 0x4;
	public static final int PULSE_RATE_RANGE_UPPER_DETECTION = 0x8;
	public static final int PULSE_RATE_RANGE_LOWER_DETECTION = 0x10;
	public static final int MEASUREMENT_POSITION_DETECTION = 0x20;

	/**
	 * Flag bits in the last byte of the data. The optional fields are read backwards in the order
	 * tested in the constructor.
	 */
	private static final short BLOOD_PRESSURE_UNITS = 0x1;
	private static final short TIME_STAMP = 0x2;
	private static final short PULSE_RATE = 0x4;
	private static final short USER_ID = 0x8;
	private static final short MEASUREMENT_STATUS = 0x10;

	// Blood Pressure Measurement fields
	protected short flags;
	protected String unit;
	protected DateTime timestamp;
	protected float pulseRate;
	protected short userID;
	protected int status;

	// byte array that initializes this Pressure Measurement
	protected byte[] data;

	/**
	 * Reads the flags from the last byte, lets the subclass consume its fields through
	 * parseBloodPressureData, and then reads the optional fields before them.
	 */
	public PressureMeasurement(byte[] bytesData) {
		if (bytesData == null) {
			throw new IllegalArgumentException("Insufficient data: null");
		}
		int length = bytesData.length;
		int i = length - 1;
		if (i < 0) {
			throw new IllegalArgumentException("Insufficient data: " + length);
		}
		// The data array is stored before parseBloodPressureData runs, so subclasses can read
		// this.data from within that call.
		this.data = bytesData;

		// get flags
		this.flags = (short) BtUtils.characteristicGetIntValue(bytesData,
				17, i);
		// blood pressure units flag is set
		boolean isKpaUnit = (this.flags & BLOOD_PRESSURE_UNITS) != 0 ? true : false;
		// Bit 0 selects the unit label only. No value is converted.
		this.unit = isKpaUnit ? "kPa" : "mmHg";

		// parse attributes of encapsulated PressureMeasurement
		i = parseBloodPressureData(i);

		// The subclass must return an index that points to the start of its own fields. Every
		// later offset is computed by subtracting from that index.
		if ((this.flags & TIME_STAMP) != 0) {
			i -= 7; // timestamp
			if (i < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length
						+ " for TIME_STAMP");
			}
			byte[] dataDateTime = new byte[7];
			System.arraycopy(bytesData, i, dataDateTime, 0, dataDateTime.length);
			this.timestamp = new DateTime(dataDateTime);
		}
		if ((this.flags & PULSE_RATE) != 0) {
			i -= 2; // pulse rate
			if (i < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length
						+ " for PULSE_RATE");
			}
			// Pulse rate takes two bytes and is read with the float accessor using format code 50.
			this.pulseRate = BtUtils.characteristicGetFloatValue(bytesData, 50, i);
		}
		// When this flag is clear, userID stays 0 rather than USER_ID_UNKNOWN_USER, and pulseRate
		// and status likewise stay 0.
		if ((this.flags & USER_ID) != 0) {
			--i; // {O|1} User Id
			if (i < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length
						+ " for USER_ID");
			}
			this.userID = (short) BtUtils.characteristicGetIntValue(bytesData,
					17, i);
		}
		if ((this.flags & MEASUREMENT_STATUS) != 0) {
			i -= 2; // [Optional] {O|2} Measurement Status
			if (i < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length
						+ " for MEASUREMENT_STATUS");
			}
			this.status = BtUtils.characteristicGetIntValue(bytesData,
					18, i);
		}
	}

	/*
	 * Purpose: parse field specific for the sub-classes of PressureMeasurement
	 * Specification of the sub-classes: Cuff Pressure Measurement, Intermediate
	 * Cuff Pressure Measurement Return: the new position of the index to
	 * continue the parsing
	 */
	protected abstract int parseBloodPressureData(int i);

	/**
	 * Returns the String unit
	 * 
	 * @return the <code>String</code> unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Returns the <code>DateTime</code> object or null if non-exist
	 * 
	 * @return the <code>DateTime</code> object or null if non-exist
	 */
	public DateTime getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Returns the pulse rate as <code>float</code>
	 * 
	 * @return the <code>float</code> representation
	 */
	public float getPulseRate() {
		return this.pulseRate;
	}

	/**
	 * Returns the user ID
	 * 
	 * @return the <code>short</code> user id value
	 */
	public short getUserID() {
		return this.userID;
	}

	/**
	 * Returns the measurement status
	 * 
	 * @return the int measurement status
	 */
	public int getMeasurementStatus() {
		return this.status;
	}

	/**
	 * Returns the byte array that this Pressure Measurement object is
	 * initialized with.
	 * 
	 * @return the byte array
	 */
	public byte[] getBytesData() {
		return this.data;
	}
}
