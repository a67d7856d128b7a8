/*
 * Models alert categories as a fixed set of immutable instances, each pairing a short code with a
 * description and a byte encoding built once. The ten public constants are built first, then a
 * static block registers each in a map keyed by its code, which the static lookup method reads to
 * turn a received code back into the shared instance. The constructor is private, so no other
 * instances exist.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

public final class AlertCategoryID {
	
	/**
	 * Codes 0 to 9 serve both as map keys and as the encoded byte value; each must be unique, or a
	 * later put overwrites an earlier entry.
	 */
	private static final short VALUE_SIMPLE_ALERT 					= 0;
	private static final short VALUE_EMAIL 							= 1;
	private static final short VALUE_NEWS 							= 2;
	private static final short VALUE_CALL 							= 3;
	private static final short VALUE_MISSED_CALL 					= 4;
	private static final short VALUE_SMS_MMS 						= 5;
	private static final short VALUE_VOICE_MAIL 					= 6;
	private static final short VALUE_SCHEDULE 			    		= 7;
	private static final short VALUE_HIGH_PRIORITIZED_ALERT 		= 8;
	private static final short VALUE_INSTANT_MESSAGE 				= 9;
	
	private static final String INFO_SIMPLE_ALERT 					= "Simple Alert: General text alert or non-text alert";
	private static final String INFO_EMAIL 							= "Email: Alert when Email messages arrives";
	private static final String INFO_NEWS 							= "News: News feeds such as RSS, Atom";
	private static final String INFO_CALL 							= "Call: Incoming call";
	private static final String INFO_MISSED_CALL 					= "Missed call: Missed Call";
	private static final String INFO_SMS_MMS 						= "SMS/MMS: SMS/MMS message arrives";
	private static final String INFO_VOICE_MAIL 					= "Voice mail: Voice mail";
	private static final String INFO_SCHEDULE 			    		= "Schedule: Alert occurred on calendar, planner";
	private static final String INFO_HIGH_PRIORITIZED_ALERT			= "High Prioritized Alert: Alert that should be handled as high priority";
	private static final String INFO_INSTANT_MESSAGE 				= "Instant Message: Alert for incoming instant messages";
	
	public static final AlertCategoryID SIMPLE_ALERT 				= new AlertCategoryID(VALUE_SIMPLE_ALERT, INFO_SIMPLE_ALERT);
	public static final AlertCategoryID EMAIL 						= new AlertCategoryID(VALUE_EMAIL, INFO_EMAIL);
	public static final AlertCategoryID NEWS 						= new AlertCategoryID(VALUE_NEWS, INFO_NEWS);
	public static final AlertCategoryID CALL 						= new AlertCategoryID(VALUE_CALL, INFO_CALL);
	public static final AlertCategoryID MISSED_CALL 				= new AlertCategoryID(VALUE_MISSED_CALL, INFO_MISSED_CALL);
	public static final AlertCategoryID SMS_MMS 					= new AlertCategoryID(VALUE_SMS_MMS, INFO_SMS_MMS);
	public static final AlertCategoryID VOICE_MAIL 					= new AlertCategoryID(VALUE_VOICE_MAIL, INFO_VOICE_MAIL);
	public static final AlertCategoryID SCHEDULE 					= new AlertCategoryID(VALUE_SCHEDULE, INFO_SCHEDULE);
	public static final AlertCategoryID HIGH_PRIORITIZED_ALERT 		= new AlertCategoryID(VALUE_HIGH_PRIORITIZED_ALERT, INFO_HIGH_PRIORITIZED_ALERT);
	public static final AlertCategoryID INSTANT_MESSAGE 			= new AlertCategoryID(VALUE_INSTANT_MESSAGE, INFO_INSTANT_MESSAGE);
	
	/**
	 * Returns the registered instance for the code, or null for any code outside 0 to 9, since
	 * HashMap.get yields null for absent keys; for example getAlertCategoryID((short) 3) returns
	 * CALL.
	 */
	public static AlertCategoryID getAlertCategoryID(short value) {
		// The short argument is boxed to Short, matching the key type; a lookup with an Integer
		// key would never match.
		return INSTANCES.get(value);
	}
	
	private final short value;
	private final String info;
	private final byte[] data;
	
	/**
	 * Must stay after the constants: static fields initialize in textual order, so the constants
	 * already exist when the block below fills the map, and moving this above them would store
	 * nulls.
	 */
	private static final Map<Short, AlertCategoryID> INSTANCES = new HashMap<Short, AlertCategoryID>();
	static {
		INSTANCES.put(VALUE_SIMPLE_ALERT, SIMPLE_ALERT);
		INSTANCES.put(VALUE_EMAIL, EMAIL);
		INSTANCES.put(VALUE_NEWS, NEWS);
		INSTANCES.put(VALUE_CALL, CALL);
		INSTANCES.put(VALUE_MISSED_CALL, MISSED_CALL);
		INSTANCES.put(VALUE_SMS_MMS, SMS_MMS);
		INSTANCES.put(VALUE_VOICE_MAIL, VOICE_MAIL);
		INSTANCES.put(VALUE_SCHEDULE, SCHEDULE);
		INSTANCES.put(VALUE_HIGH_PRIORITIZED_ALERT, HIGH_PRIORITIZED_ALERT);
		INSTANCES.put(VALUE_INSTANT_MESSAGE, INSTANT_MESSAGE);
	}
	
	private AlertCategoryID(short value, String info) {
		this.value = value;
		this.info = info;
		// format 17 (0x11): unsigned 8-bit value
		this.data = BtUtils.characteristicSetIntValue(value, 17);
	}

	public String getInformation() {
		return info;
	}

	public short getValue() {
		return value;
	}
	
	/**
	 * Returns the array built once in the constructor, not a copy, so every caller shares the same
	 * array.
	 */
	public byte[] getBytesData() {
		return data;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("[AlertCategoryID]").append(" value: ").append(value).append(", info: ").append(info);
		return sb.toString();
	}
}
