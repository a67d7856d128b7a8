/*
 * Wraps a received alert status byte array, keeping it and its first byte decoded as an unsigned
 * value of flag bits.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class AlertStatus {
	
	/**
	 * Powers of two, so each marks one bit of getValue(); for example, 5 = 4 + 1 sets ringer and
	 * display alert but not vibrate.
	 */
	public static final short RINGER_STATE = 1;
	public static final short VIBRATE_STATE = 2;
	public static final short DISPLAY_ALERT_STATUS = 4;
	
	private final short value;
	private final byte[] data;
	
	public AlertStatus(byte[] data) {
		// format 17 (0x11): unsigned 8-bit value, read from offset 0
		this.value = (short) BtUtils.characteristicGetIntValue(data, 17, 0);
		this.data = data;
	}
		
	public short getValue() {
		return value;
	}
	
	public byte[] getBytesData() {
		return this.data;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("[AlertStatus]").append(" value: ").append(this.value);
		return sb.toString();
	}
}
