/*
 * Maps each one-byte time zone offset code to a shared, immutable TimeZone constant that holds
 * that byte and a readable label. The private constructor builds every constant once, and the
 * static block then registers it in the INSTANCES table, which getTimeZone reads to turn a
 * received byte back into its constant. No other instances can exist and equals is not overridden,
 * so callers can compare results with ==. Adding an offset needs three edits: a byte value, a
 * constant and a put in the static block; without the put, lookups for that byte return null.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

public final class TimeZone {
	/**
	 * Marks an unknown offset; read as a signed byte this is -128, which lies outside the span -48
	 * to 56 of every real offset below, so it cannot collide with one.
	 */
	private static final byte VALUE_UNKNOWN = (byte) 0x80;
	
	/**
	 * Negative offsets are stored as two's-complement bytes counting 15-minute steps: 0xD0 is -48
	 * as a signed byte, and -48 × 15 minutes gives the -12:00 of its label; each whole hour moves
	 * the value by 4.
	 */
	private static final byte VALUE_UTC_1200 = (byte) 0xD0;
	private static final byte VALUE_UTC_1100 = (byte) 0xD4;
	private static final byte VALUE_UTC_1000 = (byte) 0xD8;
	/**
	 * Half-hour offsets fall between the hourly steps: 0xDA is -38, and -38 × 15 minutes is -9:30.
	 */
	private static final byte VALUE_UTC_0930 = (byte) 0xDA;
	private static final byte VALUE_UTC_0900 = (byte) 0xDC;
	private static final byte VALUE_UTC_0800 = (byte) 0xE0;
	private static final byte VALUE_UTC_0700 = (byte) 0xE4;
	private static final byte VALUE_UTC_0600 = (byte) 0xE8;
	private static final byte VALUE_UTC_0500 = (byte) 0xEC;
	private static final byte VALUE_UTC_0430 = (byte) 0xEE;
	private static final byte VALUE_UTC_0400 = (byte) 0xF0;
	private static final byte VALUE_UTC_0330 = (byte) 0xF2;
	private static final byte VALUE_UTC_0300 = (byte) 0xF4;
	private static final byte VALUE_UTC_0200 = (byte) 0xF8;
	private static final byte VALUE_UTC_0100 = (byte) 0xFC;
	
	/**
	 * Zero steps means no offset from UTC.
	 */
	private static final byte VALUE_UTC0000 = (byte) 0x00;
	
	/**
	 * Positive offsets use the same 15-minute scale without the sign bit set: 0x04 is 4 steps, one
	 * hour.
	 */
	private static final byte VALUE_UTC0100 = (byte) 0x04;
	private static final byte VALUE_UTC0200 = (byte) 0x08;
	private static final byte VALUE_UTC0300 = (byte) 0x0C;
	private static final byte VALUE_UTC0330 = (byte) 0x0E;
	private static final byte VALUE_UTC0400 = (byte) 0x10;
	private static final byte VALUE_UTC0430 = (byte) 0x12;
	private static final byte VALUE_UTC0500 = (byte) 0x14;
	private static final byte VALUE_UTC0530 = (byte) 0x16;
	/**
	 * Quarter-hour offsets use odd step counts: 0x17 is 23, and 23 × 15 minutes is 5 hours 45
	 * minutes.
	 */
	private static final byte VALUE_UTC0545 = (byte) 0x17;
	private static final byte VALUE_UTC0600 = (byte) 0x18;
	private static final byte VALUE_UTC0630 = (byte) 0x1A;
	private static final byte VALUE_UTC0700 = (byte) 0x1C;
	private static final byte VALUE_UTC0800 = (byte) 0x20;
	private static final byte VALUE_UTC0845 = (byte) 0x23;
	private static final byte VALUE_UTC0900 = (byte) 0x24;
	private static final byte VALUE_UTC0930 = (byte) 0x26;
	private static final byte VALUE_UTC1000 = (byte) 0x28;
	private static final byte VALUE_UTC1030 = (byte) 0x2A;
	private static final byte VALUE_UTC1100 = (byte) 0x2C;
	private static final byte VALUE_UTC1130 = (byte) 0x2E;
	private static final byte VALUE_UTC1200 = (byte) 0x30;
	private static final byte VALUE_UTC1245 = (byte) 0x33;
	private static final byte VALUE_UTC1300 = (byte) 0x34;
	private static final byte VALUE_UTC1400 = (byte) 0x38;
	
	/**
	 * The label of UNKNOWN is a sentence rather than a UTC+h:mm string, so code that parses
	 * getInformation output must handle it separately.
	 */
	public static final TimeZone UNKNOWN = new TimeZone(VALUE_UNKNOWN,"time zone offset is not known");
	
	public static final TimeZone UTC_1200 = new TimeZone(VALUE_UTC_1200,"UTC-12:00");
	public static final TimeZone UTC_1100 = new TimeZone(VALUE_UTC_1100,"UTC-11:00");
	public static final TimeZone UTC_1000 = new TimeZone(VALUE_UTC_1000,"UTC-10:00");
	public static final TimeZone UTC_0930 = new TimeZone(VALUE_UTC_0930,"UTC-9:30");
	public static final TimeZone UTC_0900 = new TimeZone(VALUE_UTC_0900,"UTC-9:00");
	public static final TimeZone UTC_0800 = new TimeZone(VALUE_UTC_0800,"UTC-8:00");
	public static final TimeZone UTC_0700 = new TimeZone(VALUE_UTC_0700,"UTC-7:00");
	public static final TimeZone UTC_0600 = new TimeZone(VALUE_UTC_0600,"UTC-6:00");
	public static final TimeZone UTC_0500 = new TimeZone(VALUE_UTC_0500,"UTC-5:00");
	public static final TimeZone UTC_0430 = new TimeZone(VALUE_UTC_0430,"UTC-4:30");
	public static final TimeZone UTC_0400 = new TimeZone(VALUE_UTC_0400,"UTC-4:00");
	public static final TimeZone UTC_0330 = new TimeZone(VALUE_UTC_0330,"UTC-3:30");
	public static final TimeZone UTC_0300 = new TimeZone(VALUE_UTC_0300,"UTC-3:00");
	public static final TimeZone UTC_0200 = new TimeZone(VALUE_UTC_0200,"UTC-2:00");
	public static final TimeZone UTC_0100 = new TimeZone(VALUE_UTC_0100,"UTC-1:00");

	public static final TimeZone UTC0000 = new TimeZone(VALUE_UTC0000,"UTC+0:00");
	
	public static final TimeZone UTC0100 = new TimeZone(VALUE_UTC0100,"UTC+1:00");
	public static final TimeZone UTC0200 = new TimeZone(VALUE_UTC0200,"UTC+2:00");
	public static final TimeZone UTC0300 = new TimeZone(VALUE_UTC0300,"UTC+3:00");
	public static final TimeZone UTC0330 = new TimeZone(VALUE_UTC0330,"UTC+3:30");
	public static final TimeZone UTC0400 = new TimeZone(VALUE_UTC0400,"UTC+4:00");
	public static final TimeZone UTC0430 = new TimeZone(VALUE_UTC0430,"UTC+4:30");
	public static final TimeZone UTC0500 = new TimeZone(VALUE_UTC0500,"UTC+5:00");
	public static final TimeZone UTC0530 = new TimeZone(VALUE_UTC0530,"UTC+5:30");
	public static final TimeZone UTC0545 = new TimeZone(VALUE_UTC0545,"UTC+5:45");
	public static final TimeZone UTC0600 = new TimeZone(VALUE_UTC0600,"UTC+6:00");
	public static final TimeZone UTC0630 = new TimeZone(VALUE_UTC0630,"UTC+6:30");
	public static final TimeZone UTC0700 = new TimeZone(VALUE_UTC0700,"UTC+7:00");
	public static final TimeZone UTC0800 = new TimeZone(VALUE_UTC0800,"UTC+8:00");
	public static final TimeZone UTC0845 = new TimeZone(VALUE_UTC0845,"UTC+8:45");
	public static final TimeZone UTC0900 = new TimeZone(VALUE_UTC0900,"UTC+9:00");
	public static final TimeZone UTC0930 = new TimeZone(VALUE_UTC0930,"UTC+9:30");
	public static final TimeZone UTC1000 = new TimeZone(VALUE_UTC1000,"UTC+10:00");
	public static final TimeZone UTC1030 = new TimeZone(VALUE_UTC1030,"UTC+10:30");
	public static final TimeZone UTC1100 = new TimeZone(VALUE_UTC1100,"UTC+11:00");
	public static final TimeZone UTC1130 = new TimeZone(VALUE_UTC1130,"UTC+11:30");
	public static final TimeZone UTC1200 = new TimeZone(VALUE_UTC1200,"UTC+12:00");
	public static final TimeZone UTC1245 = new TimeZone(VALUE_UTC1245,"UTC+12:45");
	public static final TimeZone UTC1300 = new TimeZone(VALUE_UTC1300,"UTC+13:00");
	public static final TimeZone UTC1400 = new TimeZone(VALUE_UTC1400,"UTC+14:00");
	
	/**
	 * Keyed by the boxed signed byte, so a lookup with (byte) 0xD0 finds the same entry as the put
	 * with VALUE_UTC_1200; the map is filled only in the static block and never written
	 * afterwards.
	 */
	private static final Map<Byte,TimeZone> INSTANCES = new HashMap<Byte,TimeZone>();
	static{
		// Runs once at class load, after the constants above have been created, so every put
		// stores a built instance.
		INSTANCES.put(VALUE_UNKNOWN, UNKNOWN);

		INSTANCES.put(VALUE_UTC_1200, UTC_1200);
		INSTANCES.put(VALUE_UTC_1100, UTC_1100);
		INSTANCES.put(VALUE_UTC_1000, UTC_1000);
		INSTANCES.put(VALUE_UTC_0930, UTC_0930);
		INSTANCES.put(VALUE_UTC_0900, UTC_0900);
		INSTANCES.put(VALUE_UTC_0800, UTC_0800);
		INSTANCES.put(VALUE_UTC_0700, UTC_0700);
		INSTANCES.put(VALUE_UTC_0600, UTC_0600);
		INSTANCES.put(VALUE_UTC_0500, UTC_0500);
		INSTANCES.put(VALUE_UTC_0430, UTC_0430);
		INSTANCES.put(VALUE_UTC_0400, UTC_0400);
		INSTANCES.put(VALUE_UTC_0330, UTC_0330);
		INSTANCES.put(VALUE_UTC_0300, UTC_0300);
		INSTANCES.put(VALUE_UTC_0200, UTC_0200);
		INSTANCES.put(VALUE_UTC_0100, UTC_0100);
		
		INSTANCES.put(VALUE_UTC0000, UTC0000);
		
		INSTANCES.put(VALUE_UTC0100, UTC0100);
		INSTANCES.put(VALUE_UTC0200, UTC0200);
		INSTANCES.put(VALUE_UTC0300, UTC0300);
		INSTANCES.put(VALUE_UTC0330, UTC0330);
		INSTANCES.put(VALUE_UTC0400, UTC0400);
		INSTANCES.put(VALUE_UTC0430, UTC0430);
		INSTANCES.put(VALUE_UTC0500, UTC0500);
		INSTANCES.put(VALUE_UTC0530, UTC0530);
		INSTANCES.put(VALUE_UTC0545, UTC0545);
		INSTANCES.put(VALUE_UTC0600, UTC0600);
		INSTANCES.put(VALUE_UTC0630, UTC0630);
		INSTANCES.put(VALUE_UTC0700, UTC0700);
		INSTANCES.put(VALUE_UTC0800, UTC0800);
		INSTANCES.put(VALUE_UTC0845, UTC0845);
		INSTANCES.put(VALUE_UTC0900, UTC0900);
		INSTANCES.put(VALUE_UTC0930, UTC0930);
		INSTANCES.put(VALUE_UTC1000, UTC1000);
		INSTANCES.put(VALUE_UTC1030, UTC1030);
		INSTANCES.put(VALUE_UTC1100, UTC1100);
		INSTANCES.put(VALUE_UTC1130, UTC1130);
		INSTANCES.put(VALUE_UTC1200, UTC1200);
		INSTANCES.put(VALUE_UTC1245, UTC1245);
		INSTANCES.put(VALUE_UTC1300, UTC1300);
		INSTANCES.put(VALUE_UTC1400, UTC1400);
	}

	/**
	 * The signed byte code this constant stands for, which is also the key it is stored under in
	 * INSTANCES.
	 */
	private final byte value;
	private final String info;
	/**
	 * Private so that the constants are the only instances; it does not register itself, which is
	 * why the static block repeats every pair.
	 */
	private TimeZone(byte value,String info){
		this.value = value;
		this.info = info;
	}
	
	/**
	 * Returns the constant registered for the byte, or null for any byte without an entry, such as
	 * 0x01 (one 15-minute step), which has no constant.
	 */
	public static TimeZone getTimeZone(byte val){
		return INSTANCES.get(val);
	}
	
	/**
	 * Returns the same byte getTimeZone takes, so getTimeZone(tz.getValue()) yields tz again.
	 */
	public byte getValue(){
		return this.value;
	}
	
	/**
	 * A label such as UTC+5:45 for real offsets, or the sentence held by UNKNOWN.
	 */
	public String getInformation(){
		return this.info;
	}

}
