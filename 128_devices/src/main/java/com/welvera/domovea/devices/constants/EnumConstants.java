/*
 * Numeric codes, KNX data point type labels, millisecond intervals and regex strings, shared as
 * compile-time constants across the devices module. Because they are declared in an interface,
 * every field is implicitly public, static and final, and a class that implements the interface
 * can use the names unqualified. Each group is a closed set of plain int, byte, long or String
 * values rather than an enum. Callers therefore compare them with == (or equals for the strings)
 * and must check ranges themselves.
 */
package com.welvera.domovea.devices.constants;

public interface EnumConstants {

	// Display modes
	public static final int DISPLAYMODE_BOTH = 0 ;
	public static final int DISPLAYMODE_ONLY_INDEX = 1 ;
	public static final int DISPLAYMODE_ONLY_FLOW = 2 ;
	
	// Update modes
	public static final int UPDATEMODE_DIRECT = 0 ;
	public static final int UPDATEMODE_PULSE = 1 ;
	
		
	// ShutterOpenState constants
	public static final int SHUTTEROPEN_FULLY_CLOSED = 0 ;
	public static final int SHUTTEROPEN_PARTIALLY_OPEN = 1 ;
	public static final int SHUTTEROPEN_FULLY_OPEN = 2 ;
	
	/**
	 * Tariff codes start at 1, so 0 is not a tariff value here.
	 */
	public static final int TARIFF_OFF_HOURS = 1 ;
	public static final int TARIFF_FULL_HOURS = 2 ;
	
	public final static int HEATINGMODE_COMFORT = 1 ;
	public final static int HEATINGMODE_STANDBY = 2 ;
	public final static int HEATINGMODE_ECONOMY = 3 ;
	public final static int HEATINGMODE_PROTECTION = 4 ;
	
	/**
	 * These use the same numbers 1 to 4, in the same order, as the HEATINGMODE group, so the two
	 * groups line up value for value.
	 */
	public final static int OPERATINGMODE_COMFORT = 1 ;
	public final static int OPERATINGMODE_STANDBY = 2 ;
	public final static int OPERATINGMODE_ECONOMY = 3 ;
	public final static int OPERATINGMODE_PROTECTION = 4 ;
	
	/**
	 * Heating status codes run from 0 to 6, with automatic as 0.
	 */
	public final static int HEATINGSTATUS_AUTOMATIC = 0 ;
	public final static int HEATINGSTATUS_EXEMPTION = 1 ;
	public final static int HEATINGSTATUS_SCHEDULED_EXEMPTION = 2 ;
	public final static int HEATINGSTATUS_ECO_PRESENCE_DETECTION = 3 ;
	public final static int HEATINGSTATUS_TARIFF_REDUCTION = 4 ;
	public final static int HEATINGSTATUS_PRIORITY = 5 ;
	public final static int HEATINGSTATUS_PROTECTION_OPENING_DETECTION = 6 ;
	
	// Global heating modes
	public final static byte GLOBALHEATING_AUTOMATIC = 0 ;
	/**
	 * Unlike the other groups, these are typed byte, so they can be passed to a byte parameter
	 * without a cast; the seven values run from 0 to 6.
	 */
	public final static byte GLOBALHEATING_SHORT_ABSENCE = 1 ;
	public final static byte GLOBALHEATING_LONG_ABSENCE = 2 ;
	public final static byte GLOBALHEATING_HOLIDAY_ECO = 3 ;
	public final static byte GLOBALHEATING_HOLIDAY_PROTECTION = 4 ;
	public final static byte GLOBALHEATING_PROTECTION = 5 ;
	public final static byte GLOBALHEATING_OFF = 6 ;
	
	// Shutters, blinds
	public final static int SHUTTERTYPE_SHUTTER = 0 ;
	public final static int SHUTTERTYPE_SHUTTER_EXTENDED = 1 ;
	public final static int SHUTTERTYPE_SHUTTER_BLINDS = 2 ;

	/**
	 * The value 0 stands for no open state indication; the other two name the indication format.
	 */
	public final static int SHUTTER_OPENSTATEINDICATIONTYPE_NONE = 0 ;
	public final static int SHUTTER_OPENSTATEINDICATIONTYPE_ONE_BYTE = 1 ;
	public final static int SHUTTER_OPENSTATEINDICATIONTYPE_TWO_TIMES_ONE_BIT = 2 ;

	public final static int WEATHER_AUTOMATISM_WITH_PRESENCE = 0 ;
	public final static int WEATHER_AUTOMATISM_WITH_HEAT_PROTECTION_RECOVERY = 1 ;

	public final static int PRIORITYMODE_OFF_UP = 1 ;
	public final static int PRIORITYMODE_ON_DOWN = 2 ;
	
	/**
	 * Device states start at 1, so 0 is not one of them.
	 */
	public final static int DEVICE_NOT_CONFIGURED = 1 ;
	public final static int DEVICE_ONLINE = 2 ;
	public final static int DEVICE_OFFLINE = 3 ;
	
	// Indication rounding mode
	public final static int ROUNDINGMODE_UNIT = 1 ;
	public final static int ROUNDINGMODE_TENTH = 2 ;
	public final static int ROUNDINGMODE_HUNDREDTH = 3 ;
	
	// KNX DPT types
	public final static String DPT1 = "DPT-1" ;
	public final static String DPT2 = "DPT-2" ;
	public final static String DPT3 = "DPT-3" ;
	public final static String DPT4 = "DPT-4" ;
	public final static String DPT5 = "DPT-5" ;
	/**
	 * A DPT-n string names a main type, and a DPST-n-m string names subtype m of main type n; for
	 * example, DPT9_1 is subtype 1 of DPT9.
	 */
	public final static String DPT5_1 = "DPST-5-1" ;
	public final static String DPT6 = "DPT-6" ;
	public final static String DPT7 = "DPT-7" ;
	public final static String DPT8 = "DPT-8" ;
	public final static String DPT9 = "DPT-9" ;
	public final static String DPT9_1 = "DPST-9-1" ;
	public final static String DPT9_4 = "DPST-9-4" ;
	public final static String DPT9_5 = "DPST-9-5" ;
	public final static String DPT9_7 = "DPST-9-7" ;
	public final static String DPT10 = "DPT-10" ;
	public final static String DPT11 = "DPT-11" ;
	public final static String DPT12 = "DPT-12" ;
	public final static String DPT12_1 = "DPST-12-1" ;
	public final static String DPT13 = "DPT-13" ;
	public final static String DPT14 = "DPT-14" ;
	public final static String DPT14_76 = "DPST-14-76" ;
	public final static String DPT16 = "DPT-16" ;
	public final static String DPT20 = "DPT-20" ;
	public final static String DPT20_102 = "DPST-20-102" ;
	/**
	 * Negative, so it cannot equal any of the subtype numbers used in the DPST strings above.
	 */
	public final static int DPT_MINOR_UNKNOWN = -1 ;
	
	// Time constants, in milliseconds
	public final static long INTERVAL_ZERO = 0 ;
	/**
	 * The L suffix keeps each product in long arithmetic; for example, INTERVAL_24_HOURS is 24 *
	 * 60 * 60,000 = 86,400,000 ms.
	 */
	public final static long INTERVAL_1_MINUTE = 60_000L ;
	public final static long INTERVAL_2_MINUTES = 2 * 60_000L ;
	public final static long INTERVAL_3_MINUTES = 3 * 60_000L ;
	public final static long INTERVAL_5_MINUTES = 5 * 60_000L ;
	public final static long INTERVAL_10_MINUTES = 10 * 60_000L ;
	public final static long INTERVAL_15_MINUTES = 15 * 60_000L ;
	public final static long INTERVAL_30_MINUTES = 30 * 60_000L ;
	public final static long INTERVAL_45_MINUTES = 45 * 60_000L ;
	public final static long INTERVAL_1_HOUR = 60 * 60_000L ;
	public final static long INTERVAL_2_HOURS = 2 * 60 * 60_000L ;
	public final static long INTERVAL_3_HOURS = 3 * 60 * 60_000L ;
	public final static long INTERVAL_5_HOURS = 5 * 60 * 60_000L ;
	public final static long INTERVAL_12_HOURS = 12 * 60 * 60_000L ;
	public final static long INTERVAL_24_HOURS = 24 * 60 * 60_000L ;
	/**
	 * A negative marker, distinct from INTERVAL_ZERO and from every positive interval above.
	 */
	public final static long INTERVAL_NEVER = -1 ;
	
	/**
	 * Armed states run from 1 to 3.
	 */
	public final static int ISARMED_FULLY_ARMED = 1 ;
	public final static int ISARMED_PARTIALLY_ARMED = 2 ;
	public final static int ISARMED_FULLY_DISARMED = 3 ;

	public final static int HEATING = 1 ;
	public final static int COOLING = 2 ;
	
	// Thermostat types
	public final static int THERMOSTATTYPE_WELVERA = 1 ;
	public final static int THERMOSTATTYPE_BERKER = 2 ;
	public final static int THERMOSTATTYPE_ATC = 3 ;
	/**
	 * Custom is 0, while the named thermostat types take 1 to 3.
	 */
	public final static int THERMOSTATTYPE_CUSTOM = 0 ;
	
	// 0 means: don't provide temperature setpoint
	// 1 means: provide temperature setpoint directly
	// 2 means: provide temperature setpoint by 0.5 degree steps
	// 3 means: provide temperature setpoint in ATC 2-bytes format
	// 4 means: provide temperature setpoint in ATC 8-bytes format
	public final static int HOW_TO_SET_TEMPERATURE_SETPOINT_DONT_USE = 0 ;
	public final static int HOW_TO_SET_TEMPERATURE_SETPOINT_DIRECTLY = 1 ;
	public final static int HOW_TO_SET_TEMPERATURE_SETPOINT_BY_05_DEGREES_STEPS = 2 ;
	public final static int HOW_TO_SET_TEMPERATURE_SETPOINT_ATC_2_BYTES = 3 ;
	public final static int HOW_TO_SET_TEMPERATURE_SETPOINT_ATC_8_BYTES = 4 ;
	
	// 0 means: don't show the operating mode
	// 1 means: display the operating mode using the normal status type
	// 2 means: display the operating mode using the advanced status type
	public final static int OPERATING_MODE_STATUS_TYPE_DONT_USE = 0 ;
	public final static int OPERATING_MODE_STATUS_TYPE_NORMAL = 1 ;
	public final static int OPERATING_MODE_STATUS_TYPE_ADVANCED = 2 ;
	
	// 0 means: don't send operation mode
	// 1 means: send operation mode as one byte
	// 2 means: send operation mode as four times one byte
	public final static int OPERATING_MODE_FORMAT_DONT_USE = 0 ;
	public final static int OPERATING_MODE_FORMAT_ONE_BYTE = 1 ;
	public final static int OPERATING_MODE_FORMAT_FOUR_TIMES_ONE_BYTE = 2 ;
			
	// Temperature units
	public final static int TEMPERATURE_UNIT_CELSIUS = 1 ;
	public final static int TEMPERATURE_UNIT_FAHRENHEIT = 2 ;
	public final static int TEMPERATURE_UNIT_KELVIN = 3 ;		
	
	// Regex patterns
	public final static String PATTERN_BOOLEAN = "^(true|false)$" ;
	/**
	 * Each pattern is anchored with ^ and $, so it must match the whole string. The integer
	 * patterns also accept "-0" and leading zeros; for example, "003" and "-0" both match here.
	 */
	public final static String PATTERN_ZERO_TO_3 = "^(0{0,2}[0-3]|-0)$" ;
	public final static String PATTERN_ZERO_TO_15 = "^(0{0,2}[0-9]|0?1[0-5]|-0)$" ;
	public final static String PATTERN_ZERO_TO_100 = "^([0-9]{1,2}|100|-0)$" ;
	public final static String PATTERN_ZERO_TO_100_DECIMAL = "^([0-9]{1,2}(\\.[0-9]{1,2})?|100(\\.00)?|-0(\\.00)?)$" ;
	/**
	 * [01]?[0-9]?[0-9] covers 0 to 199 with optional leading zeros, 2[0-4][0-9] covers 200 to 249,
	 * and 25[0-5] covers 250 to 255, so "255" matches and "256" does not.
	 */
	public final static String PATTERN_ZERO_TO_255 = "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5]|-0)$" ;
	/**
	 * Built from the top digit down: [0-9]{1,4} covers up to 9999, [1-5] plus four digits reaches
	 * 59999, then 6[0-4] reaches 64999, 65[0-4] reaches 65499, 655[0-2] reaches 65529 and
	 * 6553[0-5] reaches 65535.
	 */
	public final static String PATTERN_ZERO_TO_65535 = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5]|-0)$" ;
	/**
	 * The signed branch stops at 2147483647 in magnitude, so with a minus sign it reaches only
	 * -2147483647; the lone -2147483648 alternative adds the last value.
	 */
	public final static String PATTERN_MINUS_2147483648_TO_2147483647 = "^(-?(0?[0-9]{1,9}|[1][0-9]{9}|2[0][0-9]{8}|21[0-3][0-9]{7}|214[0-6][0-9]{6}|2147[0-3][0-9]{5}|21474[0-7][0-9]{4}|214748[0-2][0-9]{3}|2147483[0-5][0-9]{2}|21474836[0-3][0-9]{1}|214748364[0-7])|-2147483648)$" ;
	public final static String PATTERN_ZERO_TO_4294967295 = "^(0?[0-9]{1,9}|[1-3][0-9]{9}|4[0-1][0-9]{8}|42[0-8][0-9]{7}|429[0-3][0-9]{6}|4294[0-8][0-9]{5}|42949[0-5][0-9]{4}|429496[0-6][0-9]{3}|4294967[0-1][0-9]{2}|42949672[0-8][0-9]|429496729[0-5]|-0)$" ;
	/**
	 * -128 is listed on its own because the signed branches reach only 127 in magnitude.
	 */
	public final static String PATTERN_MINUS_128_TO_127 = "^(-?0?[0-9]?[0-9]|-?1[0-1][0-9]|-?12[0-7]|-128|-0)$" ;
	public final static String PATTERN_MINUS_32768_TO_32767 = "^(-?([0-2]?[0-9]{0,3}[0-9]|3[0-1][0-9]{3}|32[0-6][0-9]{2}|327[0-5][0-9]|3276[0-7])|-32768|-0)$" ;
	/**
	 * Dates are yyyy/MM/dd with years from 1990 to 2089; for example, "2015/07/14" matches and
	 * "2015-07-14" does not.
	 */
	public final static String PATTERN_DATE = "^((199[0-9]|20[0-8][0-9])/(0[1-9]|1[0-2])/(0[1-9]|[1-2][0-9]|3[01]))$" ;
	/**
	 * A 24-hour hh:mm:ss time with exactly two digits per field; for example, "23:59:59" matches
	 * and "24:00:00" does not.
	 */
	public final static String PATTERN_TIME = "^(([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9]))$" ;
	/**
	 * Allows at most six integer digits and two decimals; for example, "-123456.78" matches, but
	 * "1.234" and "1234567" do not.
	 */
	public final static String PATTERN_FLOAT = "^(-?[0-9]{1,6}(\\.[0-9]{1,2})?)$" ;
	/**
	 * Same as PATTERN_FLOAT but without the optional minus sign.
	 */
	public final static String PATTERN_POSITIVE_FLOAT = "^([0-9]{1,6}(\\.[0-9]{1,2})?)$" ;
}
