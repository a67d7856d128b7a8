package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Class that represents the composite RSC Feature type. It contains a value of this type.
 * </p>
 * The supported features are encoded as bits of the value and can be decoded upon using bitwise
 * operations. The flag values of this RSC Feature type are summarized below:<br>
 * </br>
 * <p>
 * <li>INSTANTANEOUS_STRIDE_LENGTH_MEASUREMENT = 0x1;</li>
 * <li>TOTAL_DISTANCE_MEASUREMENT = 0x2;</li>
 * <li>WALKING_OR_RUNNING_STATUS = 0x4;</li>
 * <li>CALIBRATION_PROCEDURE = 0x8;</li>
 * <li>MULTIPLE_SENSOR_LOCATIONS = 0x10;</li>
 * 
 */
public class RSCFeature {
	/**
	 * Bit masks to be tested against getValue().
	 */
	public static final int INSTANTANEOUS_STRIDE_LENGTH_MEASUREMENT = 0x1;
	public static final int TOTAL_DISTANCE_MEASUREMENT = 0x2;
	public static final int WALKING_OR_RUNNING_STATUS = 0x4;
	public static final int CALIBRATION_PROCEDURE = 0x8;
	public static final int MULTIPLE_SENSOR_LOCATIONS = 0x10;

	// RSC Feature type fields

	private final int value;

	// byte array that initiailizes this RSCFeature object
	private final byte[] data;

	/**
	 * Constructor that creates <code>RSCFeature</code> object. It parses the RSC Feature
	 * characteristic value.
	 * 
	 * @param bytesData
	 *            input RSC Feature data in byte array
	 */
	public RSCFeature(byte[] bytesData) {
		// There is no null check. The value is read from the first two bytes, starting at index 0,
		// unlike the backward-parsed types.
		this.value = BtUtils.characteristicGetIntValue(bytesData,
				18, 0);
		this.data = bytesData;
	}

	/**
	 * Returns the value of RSC Feature field.
	 * 
	 * @return the value of RSC Feature field
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * Returns the byte array that this RSC Feature object is initialized with.
	 * 
	 * 
	 * @return the byte array
	 */
	public byte[] getBytesData() {
		return this.data;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("[RSCFeature] ").append("value: ").append(this.value);
		return sb.toString();
	}
}
