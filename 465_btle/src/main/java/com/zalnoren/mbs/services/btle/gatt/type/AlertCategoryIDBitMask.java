package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Wrapper for an alert category ID bit mask.
 */
public class AlertCategoryIDBitMask {
	
	/**
	 * Simple Alert: General text alert or non-text alert
	 */
	public static final int SIMPLE_ALERT 			= 0x00000001;
	
	/**
	 * Email: Alert when Email messages arrives
	 */
	public static final int EMAIL 					= 0x00000002;
	
	/**
	 * News: News feeds such as RSS, Atom
	 */
	public static final int NEWS 					= 0x00000004;
	
	/**
	 * Call: Incoming call
	 */
	public static final int CALL 					= 0x00000008;
	
	/**
	 * Missed call: Missed Call
	 */
	public static final int MISSED_CALL 			= 0x00000010;
	
	/**
	 * SMS/MMS: SMS/MMS message arrives
	 */
	public static final int SMS_MMS 				= 0x00000020;
	
	/**
	 * Voice mail: Voice mail
	 */
	public static final int VOICE_MAIL 				= 0x00000040;
	
	/**
	 * Schedule: Alert occurred on calendar, planner
	 */
	public static final int SCHEDULE 				= 0x00000080;
	
	/**
	 * High Prioritized Alert: Alert that should be handled as high priority
	 */
	public static final int HIGH_PRIORITIZED_ALERT 	= 0x00000100;
	
	/**
	 * Instant Message: Alert for incoming instant messages
	 */
	public static final int INSTANT_MESSAGE 		= 0x00000200;
	
	private final int value;
	private final byte[] data;
	
	/**
	 * creates a bitmask
	 * @param data - The bytes array data
	 */
	public AlertCategoryIDBitMask(byte[] data) {
		// The caller's array is kept as is, not copied; later changes to it show up in
		// getBytesData but not in the value decoded below.
		this.data = data;
		// format 18 (0x12): unsigned 16-bit value, read from offset 0
		this.value = BtUtils.characteristicGetIntValue(data, 18, 0);
	}
	
	/**
	 * Return the int value.
	 * @return The int value.
	 */
	public int getValue() {
		// Test a category with a mask, for example (getValue() & EMAIL) != 0; a value of 0x0003
		// means simple alert and email.
		return this.value;
	}
	
	/**
	 * Return the byte array data.
	 * @return The byte array data.
	 */
	public byte[] getBytesData() {
		return this.data;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("[AlertCategoryIDBitMask]").append(" value: ").append(this.value);
		return sb.toString();
	}
}
