package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class represents the Service Changed Characteristic.
 */
public class ServiceChanged {

	/**
	 * Type: uint16
	 * 
	 * Size: 2 octets
	 */
	private final int startAAHandleRange;

	/**
	 * Type: uint16
	 * 
	 * Size: 2 octets
	 */
	private final int endAAHandleRange;

	/**
	 * The data which this {@link ServiceChanged} represents.
	 */
	private final byte[] data;

	/**
	 * Constructs a new ServiceChanged with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 */
	public ServiceChanged(byte[] data) {
		// 18 is the unsigned 16-bit value format
		this.startAAHandleRange = BtUtils.characteristicGetIntValue(data, 18, 0);
		// The end handle sits at offset 2, right after the start handle, so data must hold at
		// least four octets.
		this.endAAHandleRange = BtUtils.characteristicGetIntValue(data, 18, 2);

		// The caller's array is kept without copying, so changes to it show through getBytesData
		// but not through the parsed handles.
		this.data = data;
	}

	/**
	 * Returns the start of affected attribute handle range.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public int getStartoFAffectedAttributeHandleRange() {
		return startAAHandleRange;
	}

	/**
	 * Returns the end of affected attribute handle range.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public int getEndoFAffectedAttributeHandleRange() {
		return endAAHandleRange;
	}

	/**
	 * Returns the data which this {@link ServiceChanged} represents.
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
		StringBuilder value = new StringBuilder(50);
		value.append("[ServiceChanged] start: ").append(startAAHandleRange).append(", end: ").append(endAAHandleRange);

		return value.toString();
	}

}
