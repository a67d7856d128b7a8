package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class represents the Time with DST Characteristic.
 */
public class TimeWithDST {

	/**
	 * The real {@link DateTime}.
	 */
	private final DateTime dateTime;

	/**
	 * The {@link DaylightSavingTime} value.
	 */
	private final DaylightSavingTime dst;

	/**
	 * The data which this {@link TimeWithDST} represents: the DST offset
	 * octet followed by the date time.
	 */
	private final byte[] data;

	/**
	 * Constructs a new TimeWithDST with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 */
	public TimeWithDST(byte[] data) {
		// Everything after the first octet is passed on as the date time; an empty array makes the
		// size negative and the constructor throws.
		byte[] array = new byte[data.length - 1];
		System.arraycopy(data, 1, array, 0, array.length);

		// The date time is built before the DST octet is read, so a failure in DateTime surfaces
		// first.
		this.dateTime = new DateTime(array);
		// 17 is the unsigned 8-bit value format
		this.dst = DaylightSavingTime.getDaylightSavingTime((short) BtUtils.characteristicGetIntValue(data, 17, 0));

		// The caller's array is kept without copying, so later changes to it show through
		// getBytesData only.
		this.data = data;
	}

	/**
	 * Returns the {@link DateTime}.
	 * 
	 * @return the {@link DateTime} which this {@link TimeWithDST} represents.
	 */
	public DateTime getDateTime() {
		return dateTime;
	}

	/**
	 * Returns the {@link DaylightSavingTime}.
	 * 
	 * @return the {@link DaylightSavingTime} which this {@link TimeWithDST} represents.
	 */
	public DaylightSavingTime getDSTOffset() {
		// May be null when the offset octet has no matching DaylightSavingTime.
		return dst;
	}

	/**
	 * Returns the data which this {@link TimeWithDST} represents.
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
		value.append("[TimeWithDST] dateTime: ").append(dateTime).append(", dst: ").append(dst);

		return value.toString();
	}

}
