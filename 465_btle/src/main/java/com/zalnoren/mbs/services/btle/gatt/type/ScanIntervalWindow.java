package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class represents the Scan Interval Window Characteristic.
 */
public class ScanIntervalWindow {

	/**
	 * The interval (in Scan Interval units) for which the Server will perform
	 * active scanning.
	 */
	private final int interval;

	/**
	 * The duration (in Scan Interval units) of active scanning.
	 */
	private final int window;

	/**
	 * Two uint16 values: interval followed by window.
	 * 
	 * Size: 4 octets
	 */
	private final byte[] data;

	/**
	 * Constructs a new Scan Interval Window Characteristic with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 */
	public ScanIntervalWindow(byte[] data) {
		// 18 is the unsigned 16-bit value format
		this.interval = BtUtils.characteristicGetIntValue(data, 18, 0);
		// The window is read at offset 2, right after the two octets of the interval, so data must
		// hold at least four octets.
		this.window = BtUtils.characteristicGetIntValue(data, 18, 2);
		// The caller's array is kept as is, so later changes to it show through getBytesData but
		// not through the parsed interval and window.
		this.data = data;
	}

	/**
	 * Constructs a new Scan Interval Window Characteristic with specified
	 * values.
	 * 
	 * @param interval
	 *            The interval (in Scan Interval units) for which the Server
	 *            will perform active scanning.
	 * 
	 * @param window
	 *            The duration (in Scan Interval units) of active scanning.
	 */
	public ScanIntervalWindow(int interval, int window) {
		this.interval = interval;
		this.window = window;

		// Only the first two octets of each encoded value are used, giving interval then window;
		// for interval 0x0010 and window 0x0008 the result is 10 00 08 00 if the encoding is
		// little-endian.
		byte[] first = BtUtils.characteristicSetIntValue(interval, 18);
		byte[] second = BtUtils.characteristicSetIntValue(window, 18);

		// The layout matches the byte constructor: interval at offset 0, window at offset 2.
		data = new byte[] { first[0], first[1], second[0], second[1] };
	}

	/**
	 * Returns the interval (in Scan Interval units) for which the Server will
	 * perform active scanning.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Returns the duration (in Scan Interval units) of active scanning.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public int getWindow() {
		return window;
	}

	/**
	 * Returns the data which this {@link ScanIntervalWindow} represents.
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
		value.append("[ScanIntervalWindow] interval: ").append(interval).append(", window: ").append(window);

		return value.toString();
	}

}
