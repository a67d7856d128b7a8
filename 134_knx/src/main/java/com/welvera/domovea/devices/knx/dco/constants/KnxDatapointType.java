/*
 * Holds KNX datapoint identifiers as string constants: one per main type, in the form "DPT-n", and
 * one per subtype, in the form "DPST-n-m", where m is the subtype number within main type n.
 * Nothing here encodes or decodes a value; the constants only name types. Each field is a static
 * final String set from a literal, so Java treats it as a compile-time constant. It can therefore
 * be used as a switch case label, and its value is copied into every class that uses it, so a
 * changed value only takes effect once those classes are recompiled.
 */
package com.welvera.domovea.devices.knx.dco.constants;

/**
 * Only static constants live here. The sole constructor is private, so no code outside this class
 * can create an instance or declare a subclass, and members are reached through the class name.
 */
public class KnxDatapointType {
	
	/**
	 * Has an empty body because there is no state to set up; its only effect is to stop the
	 * compiler from adding a public default constructor.
	 */
	private KnxDatapointType()
	{
		
	}
	
	/******** DPT-1
	 ************************************/
	public static final String DPT_1 = "DPT-1";
	/**
	 * Subtypes of main type 1, the KNX one-bit boolean, so each names a different meaning for the
	 * same 0 or 1. Numbering is sparse: 1 to 19, then 21, 22, 23 and 100. Sorting these strings as
	 * text does not sort them by number, because "DPST-1-100" comes before "DPST-1-11" ('0'
	 * precedes '1' after the shared "DPST-1-1").
	 */
	public static final String DPT_SWITCH = "DPST-1-1";
	public static final String DPT_BOOL = "DPST-1-2";
	public static final String DPT_ENABLE = "DPST-1-3";
	public static final String DPT_RAMP = "DPST-1-4";
	public static final String DPT_ALARM = "DPST-1-5";
	public static final String DPT_BINARY_VALUE = "DPST-1-6";
	public static final String DPT_STEP = "DPST-1-7";
	public static final String DPT_UPDOWN = "DPST-1-8";
	public static final String DPT_OPEN_CLOSE = "DPST-1-9";
	public static final String DPT_START = "DPST-1-10";
	public static final String DPT_STATE = "DPST-1-11";
	public static final String DPT_INVERT = "DPST-1-12";
	public static final String DPT_DIM_SEND_STYLE = "DPST-1-13";
	public static final String DPT_INPUT_SOURCE = "DPST-1-14";
	public static final String DPT_RESET = "DPST-1-15";
	public static final String DPT_ACK = "DPST-1-16";
	public static final String DPT_TRIGGER = "DPST-1-17";
	public static final String DPT_OCCUPANCY = "DPST-1-18";
	public static final String DPT_WINDOW_DOOR = "DPST-1-19";
	public static final String DPT_LOGICAL_FUNCTION = "DPST-1-21";
	public static final String DPT_SCENE_AB = "DPST-1-22";
	public static final String DPT_SHUTTER_BLINDS_MODE = "DPST-1-23";
	public static final String DPT_HEAT_COOL = "DPST-1-100";
	
	/******** DPT-2
	 ************************************/
	public static final String DPT_2 = "DPT-2";
	/**
	 * Main type 2 adds a control bit to the one-bit value of type 1. Subtypes 1 to 12 run
	 * alongside DPST-1-1 to DPST-1-12, and each string differs from its type-1 partner only in the
	 * main number, e.g. DPST-2-1 against DPST-1-1.
	 */
	public static final String DPT_SWITCH_CONTROL = "DPST-2-1";
	public static final String DPT_BOOL_CONTROL = "DPST-2-2";
	public static final String DPT_ENABLE_CONTROL = "DPST-2-3";
	public static final String DPT_RAMP_CONTROL = "DPST-2-4";
	public static final String DPT_ALARM_CONTROL = "DPST-2-5";
	public static final String DPT_BINARY_VALUE_CONTROL = "DPST-2-6";
	public static final String DPT_STEP_CONTROL = "DPST-2-7";
	public static final String DPT_DIRECTION_1_CONTROL = "DPST-2-8";
	public static final String DPT_DIRECTION_2_CONTROL = "DPST-2-9";
	public static final String DPT_START_CONTROL = "DPST-2-10";
	public static final String DPT_STATE_CONTROL = "DPST-2-11";
	public static final String DPT_INVERT_CONTROL = "DPST-2-12";
	
	/******** DPT-3
	 ************************************/
	public static final String DPT_3 = "DPT-3";
	/**
	 * Only subtypes 7 and 8 of main type 3 are defined here. In KNX this type is four bits: a
	 * direction bit plus a three-bit step code, used for relative dimming and blind movement.
	 */
	public static final String DPT_CONTROL_DIMMING = "DPST-3-7";
	public static final String DPT_CONTROL_BLINDS = "DPST-3-8";
	
	/******** DPT-4
	 ************************************/
	public static final String DPT_4 = "DPT-4";
	/**
	 * Main type 4 is a single character byte; the two subtypes differ only in the character set
	 * the byte is read in, ASCII or ISO 8859-1.
	 */
	public static final String DPT_CHAR_ASCII = "DPST-4-1";
	public static final String DPT_CHAR_8859_1 = "DPST-4-2";
	
	/******** DPT-5
	 ************************************/
	public static final String DPT_5 = "DPT-5";
	/**
	 * Main type 5 is an unsigned 8-bit value, 0 to 255, and the subtype fixes the scaling. Under
	 * DPST-5-1, 0..255 maps onto 0..100 percent, so a raw 128 reads as about 50.2 percent, while
	 * DPST-5-10 keeps the raw count.
	 */
	public static final String DPT_SCALING = "DPST-5-1";
	public static final String DPT_ANGLE = "DPST-5-3";
	public static final String DPT_PERCENT_U8 = "DPST-5-4";
	public static final String DPT_DECIMAL_FACTOR = "DPST-5-5";
	public static final String DPT_TARIFF = "DPST-5-6";
	public static final String DPT_VALUE_1_UCOUNT = "DPST-5-10";

	
	/******** DPT-6
	 ************************************/
	public static final String DPT_6 = "DPT-6";
	/**
	 * Main type 6 is signed 8-bit, -128 to 127. DPST-6-10 shares its subtype number with the
	 * unsigned DPST-5-10. DPST-6-20 carries five status bits and a three-bit mode rather than a
	 * signed count.
	 */
	public static final String DPT_PERCENT_V8 = "DPST-6-1";
	public static final String DPT_VALUE_1_COUNT = "DPST-6-10";
	public static final String DPT_STATUS_MODE_3 = "DPST-6-20";
	
	/******** DPT-7
	 ************************************/
	public static final String DPT_7 = "DPT-7";
	/**
	 * Main type 7 is unsigned 16-bit, 0 to 65535. Subtypes 2 to 7 differ only in time unit, so a
	 * raw 600 means 600 ms, 6 s, 60 s, 600 s, 600 min (10 h) or 600 h, going from DPST-7-2 to
	 * DPST-7-7.
	 */
	public static final String DPT_VALUE_2_UCOUNT = "DPST-7-1";
	public static final String DPT_TIME_PERIOD_MSEC = "DPST-7-2";
	public static final String DPT_TIME_PERIOD_10_MSEC = "DPST-7-3";
	public static final String DPT_TIME_PERIOD_100_MSEC = "DPST-7-4";
	public static final String DPT_TIME_PERIOD_SEC = "DPST-7-5";
	public static final String DPT_TIME_PERIOD_MIN = "DPST-7-6";
	public static final String DPT_TIME_PERIOD_HRS = "DPST-7-7";
	public static final String DPT_PROP_DATA_TYPE = "DPST-7-10";
	public static final String DPT_LENGTH_MM = "DPST-7-11";
	public static final String DPT_UEL_CURRENT_MA = "DPST-7-12";
	public static final String DPT_BRIGHTNESS = "DPST-7-13";
	
	/******** DPT-8
	 ************************************/
	public static final String DPT_8 = "DPT-8";
	/**
	 * Main type 8 is signed 16-bit, -32768 to 32767. Subtypes 1 to 7 match DPST-7-1 to DPST-7-7 by
	 * number, so each delta time is a signed period in the same unit. DPST-8-10 has a resolution
	 * of 0.01, so a raw 1234 means 12.34 percent.
	 */
	public static final String DPT_VALUE_2_COUNT = "DPST-8-1";
	public static final String DPT_DELTA_TIME_MSEC = "DPST-8-2";
	public static final String DPT_DELTA_TIME_10_MSEC = "DPST-8-3";
	public static final String DPT_DELTA_TIME_100_MSEC = "DPST-8-4";
	public static final String DPT_DELTA_TIME_SEC = "DPST-8-5";
	public static final String DPT_DELTA_TIME_MIN = "DPST-8-6";
	public static final String DPT_DELTA_TIME_HRS = "DPST-8-7";
	public static final String DPT_PERCENT_V16 = "DPST-8-10";
	public static final String DPT_ROTATION_ANGLE = "DPST-8-11";
	
	/******** DPT-9
	 ************************************/
	public static final String DPT_9 = "DPT-9";
	/**
	 * Main type 9 is the KNX two-byte float, made of a 12-bit two's-complement mantissa and a
	 * 4-bit exponent, with value = 0.01 × mantissa × 2^exponent. For example, mantissa 2150 with
	 * exponent 0 gives 21.5. All subtypes below share that encoding and differ only in unit and
	 * range.
	 */
	public static final String DPT_VALUE_TEMP = "DPST-9-1";
	public static final String DPT_VALUE_TEMPD = "DPST-9-2";
	public static final String DPT_VALUE_TEMPA = "DPST-9-3";
	public static final String DPT_VALUE_LUX = "DPST-9-4";
	public static final String DPT_VALUE_WSP = "DPST-9-5";
	public static final String DPT_VALUE_PRES = "DPST-9-6";
	public static final String DPT_VALUE_HUMIDITY = "DPST-9-7";
	public static final String DPT_VALUE_AIR_QUALITY = "DPST-9-8";
	public static final String DPT_VALUE_AIR_FLOW = "DPST-9-9";
	public static final String DPT_VALUE_TIME_1 = "DPST-9-10";
	public static final String DPT_VALUE_TIME_2 = "DPST-9-11";
	public static final String DPT_VALUE_VOLT = "DPST-9-20";
	public static final String DPT_VALUE_CURR = "DPST-9-21";
	public static final String DPT_POWER_DENSITY = "DPST-9-22";
	public static final String DPT_KELVIN_PER_PERCENT = "DPST-9-23";
	public static final String DPT_POWER = "DPST-9-24";
	public static final String DPT_VALUE_VOLUME_FLOW = "DPST-9-25";
	public static final String DPT_RAIN_AMOUNT = "DPST-9-26";
	public static final String DPT_VALUE_TEMP_F = "DPST-9-27";
	public static final String DPT_VALUE_WSP_KMH = "DPST-9-28";
	
	/******** DPT-10
   ************************************/
	public static final String DPT_10 = "DPT-10";
	/**
	 * Main type 10 has one subtype: a three-byte time of day holding weekday, hour, minutes and
	 * seconds.
	 */
	public static final String DPT_TIME_OF_DAY = "DPST-10-1";
	
	/******** DPT-11
   ************************************/
	public static final String DPT_11 = "DPT-11";
	/**
	 * Main type 11 has one subtype: a three-byte date holding day, month and a two-digit year.
	 */
	public static final String DPT_DATE = "DPST-11-1";
					
	/******** DPT-12
   ************************************/
	public static final String DPT_12 = "DPT-12";
	/**
	 * Main type 12 is an unsigned 32-bit counter; only subtype 1 is defined.
	 */
	public static final String DPT_VALUE_4_UCOUNT = "DPST-12-1";
	
	/******** DPT-13
   ************************************/
	public static final String DPT_13 = "DPT-13";
	/**
	 * Main type 13 is signed 32-bit. Subtypes 10 to 15 are energy counters, and subtype 100 is a
	 * long time span in seconds, beyond the 16-bit range of types 7 and 8.
	 */
	public static final String DPT_VALUE_4_COUNT = "DPST-13-1";
	public static final String DPT_FLOW_RATE_M3_H = "DPST-13-2";
	public static final String DPT_ACTIVE_ENERGY = "DPST-13-10";
	public static final String DPT_APPARANT_ENERGY = "DPST-13-11";
	public static final String DPT_REACTIVE_ENERGY = "DPST-13-12";
	public static final String DPT_ACTIVE_ENERGY_KWH = "DPST-13-13";
	public static final String DPT_APPARANT_ENERGY_KVAH = "DPST-13-14";
	public static final String DPT_REACTIVE_ENERGY_KVARH = "DPST-13-15";
	public static final String DPT_LONG_DELTA_TIME_SEC = "DPST-13-100";
	
	/******** DPT-14
   ************************************/
	public static final String DPT_14 = "DPT-14";
	/**
	 * Main type 14 is a four-byte IEEE 754 single-precision float. Numbering starts at 0, not 1,
	 * and the 80 subtypes below run 0 through 79 without gaps, so DPST-14-0 is a valid identifier.
	 */
	public static final String DPT_VALUE_ACCELERATION="DPST-14-0";
	public static final String DPT_VALUE_ACCELERATION_ANGULAR="DPST-14-1";
	public static final String DPT_VALUE_ACTIVATION_ENERGY="DPST-14-2";
	public static final String DPT_VALUE_ACTIVITY="DPST-14-3";
	public static final String DPT_VALUE_MOL="DPST-14-4";
	public static final String DPT_VALUE_AMPLITUDE="DPST-14-5";
	public static final String DPT_VALUE_ANGLE_RAD="DPST-14-6";
	public static final String DPT_VALUE_ANGLE_DEG="DPST-14-7";
	public static final String DPT_VALUE_ANGULAR_MOMENTUM="DPST-14-8";
	public static final String DPT_VALUE_ANGULAR_VELOCITY="DPST-14-9";
	public static final String DPT_VALUE_AREA="DPST-14-10";
	public static final String DPT_VALUE_CAPACITANCE ="DPST-14-11";
	public static final String DPT_VALUE_CHARGE_DENSITY_SURFACE= "DPST-14-12";
	public static final String DPT_VALUE_CHARGE_DENSITY_VOLUME="DPST-14-13";
	public static final String DPT_VALUE_COMPRESSIBILITY="DPST-14-14";
	public static final String DPT_VALUE_CONDUCTANCE="DPST-14-15";
	public static final String DPT_VALUE_ELECTRICAL_CONDUCTIVITY="DPST-14-16";
	public static final String DPT_VALUE_DENSITY="DPST-14-17";
	public static final String DPT_VALUE_ELECTRIC_CHARGE="DPST-14-18";
	public static final String DPT_VALUE_ELECTRIC_CURRENT="DPST-14-19";
	public static final String DPT_VALUE_ELECTRIC_CURRENT_DENSITY="DPST-14-20";
	public static final String DPT_VALUE_ELECTRIC_DIPOLE_MOMENT="DPST-14-21";
	public static final String DPT_VALUE_ELECTRIC_DISPLACEMENT="DPST-14-22";
	public static final String DPT_VALUE_ELECTRIC_FIELD_STRENGTH="DPST-14-23";
	public static final String DPT_VALUE_ELECTRIC_FLUX="DPST-14-24";
	public static final String DPT_VALUE_ELECTRIC_FLUX_DENSITY="DPST-14-25";
	public static final String DPT_VALUE_ELECTRIC_POLARIZATION="DPST-14-26";
	public static final String DPT_VALUE_ELECTRIC_POTENTIAL="DPST-14-27";
	public static final String DPT_VALUE_ELECTRIC_POTENTIAL_DIFFERENCE="DPST-14-28";
	public static final String DPT_VALUE_ELECTROMAGNETIC_MOMENT="DPST-14-29";
	public static final String DPT_VALUE_ELECTROMOTIVE_FORCE="DPST-14-30";
	public static final String DPT_VALUE_ENERGY="DPST-14-31";
	public static final String DPT_VALUE_FORCE="DPST-14-32";
	public static final String DPT_VALUE_FREQUENCY="DPST-14-33";
	public static final String DPT_VALUE_ANGULAR_FREQUENCY="DPST-14-34";
	public static final String DPT_VALUE_HEAT_CAPACITY="DPST-14-35";
	public static final String DPT_VALUE_HEAT_FLOW_RATE="DPST-14-36";
	public static final String DPT_VALUE_HEAT_QUANTITY="DPST-14-37";
	public static final String DPT_VALUE_IMPEDANCE="DPST-14-38";
	public static final String DPT_VALUE_LENGTH="DPST-14-39";
	public static final String DPT_VALUE_LIGHT_QUANTITY="DPST-14-40";
	public static final String DPT_VALUE_LUMINANCE="DPST-14-41";
	public static final String DPT_VALUE_LUMINOUS_FLUX="DPST-14-42";
	public static final String DPT_VALUE_LUMINOUS_INTENSITY="DPST-14-43";
	public static final String DPT_VALUE_MAGNETIC_FIELD_STRENGTH="DPST-14-44";
	public static final String DPT_VALUE_MAGNETIC_FLUX="DPST-14-45";
	public static final String DPT_VALUE_MAGNETIC_FLUX_DENSITY="DPST-14-46";
	public static final String DPT_VALUE_MAGNETIC_MOMENT="DPST-14-47";
	public static final String DPT_VALUE_MAGNETIC_POLARIZATION="DPST-14-48";
	public static final String DPT_VALUE_MAGNETIZATION="DPST-14-49";
	public static final String DPT_VALUE_MAGNETOMOTIVE_FORCE="DPST-14-50";
	public static final String DPT_VALUE_MASS="DPST-14-51";
	public static final String DPT_VALUE_MASS_FLUX="DPST-14-52";
	public static final String DPT_VALUE_MOMENTUM="DPST-14-53";
	public static final String DPT_VALUE_PHASE_ANGLE_RAD="DPST-14-54";
	public static final String DPT_VALUE_PHASE_ANGLE_DEG="DPST-14-55";
	public static final String DPT_VALUE_POWER="DPST-14-56";
	public static final String DPT_VALUE_POWER_FACTOR="DPST-14-57";
	public static final String DPT_VALUE_PRESSURE="DPST-14-58";
	public static final String DPT_VALUE_REACTANCE="DPST-14-59";
	public static final String DPT_VALUE_RESISTANCE="DPST-14-60";
	public static final String DPT_VALUE_RESISTIVITY="DPST-14-61";
	public static final String DPT_VALUE_SELF_INDUCTANCE="DPST-14-62";
	public static final String DPT_VALUE_SOLID_ANGLE="DPST-14-63";
	public static final String DPT_VALUE_SOUND_INTENSITY="DPST-14-64";
	public static final String DPT_VALUE_SPEED="DPST-14-65";
	public static final String DPT_VALUE_STRESS="DPST-14-66";
	public static final String DPT_VALUE_SURFACE_TENSION="DPST-14-67";
	public static final String DPT_VALUE_COMMON_TEMPERATURE="DPST-14-68";
	public static final String DPT_VALUE_ABSOLUTE_TEMPERATURE="DPST-14-69";
	public static final String DPT_VALUE_TEMPERATURE_DIFFERENCE="DPST-14-70";
	public static final String DPT_VALUE_THERMAL_CAPACITY="DPST-14-71";
	public static final String DPT_VALUE_THERMAL_CONDUCTIVITY="DPST-14-72";
	public static final String DPT_VALUE_THERMOELECTRIC_POWER="DPST-14-73";
	public static final String DPT_VALUE_TIME="DPST-14-74";
	public static final String DPT_VALUE_TORQUE="DPST-14-75";
	public static final String DPT_VALUE_VOLUME="DPST-14-76";
	public static final String DPT_VALUE_VOLUME_FLUX="DPST-14-77";
	public static final String DPT_VALUE_WEIGHT="DPST-14-78";
	public static final String DPT_VALUE_WORK="DPST-14-79";
	
	/******** DPT-15
   ************************************/
	public static final String DPT_15 = "DPT-15";
	/**
	 * Main type 15 has only subtype 0, a four-byte access-control record.
	 */
	public static final String PT_ACCESS_DATA = "DPST-15-0";
		
	/******** DPT-16
   ************************************/
	public static final String DPT_16 = "DPT-16";
	/**
	 * Main type 16 is a 14-byte string, filled with zero bytes when shorter. Its subtypes 0 and 1
	 * differ only in character set, mirroring DPST-4-1 and DPST-4-2 for single characters.
	 */
	public static final String DPT_STRING_ASCII = "DPST-16-0";
	public static final String DPT_STRING_8859_1 = "DPST-16-1";
	
	/******** DPT-17
   ************************************/
	public static final String DPT_17 = "DPT-17";
	/**
	 * Main type 17 is one byte whose low six bits hold a scene number from 0 to 63.
	 */
	public static final String DPT_SCENE_NUMBER = "DPST-17-1";
	
	/******** DPT-18
   ************************************/
	public static final String DPT_18 = "DPT-18";
	/**
	 * Main type 18 uses the same six-bit scene number as type 17 and adds a learn flag in the top
	 * bit. A raw 0x85 (binary 10000101) therefore means learn scene 5, while 0x05 means recall
	 * scene 5.
	 */
	public static final String DPT_SCENE_CONTROL = "DPST-18-1";
	
	/******** DPT-19
   ************************************/
	public static final String DPT_19 = "DPT-19";
	/**
	 * Main type 19 is an eight-byte date and time: year, month, day, weekday, hour, minutes,
	 * seconds and status flags.
	 */
	public static final String DPT_DATE_TIME = "DPST-19-1";
		
	/******** DPT-20
   ************************************/
	public static final String DPT_20 = "DPT-20";
	/**
	 * Main type 20 is a one-byte enumeration, where each subtype gives its own meaning to raw
	 * values, so the same byte names different modes under DPST-20-102 and DPST-20-105. Subtype
	 * numbers run in blocks: 1 to 20, 100 to 122, 600 to 610, 801 to 804 and 1000 to 1003. Code
	 * must not assume a subtype has at most two digits.
	 */
	public static final String DPT_SCLO_MODE = "DPST-20-1";
	public static final String DPT_BUILDING_MODE = "DPST-20-2";
	public static final String DPT_OCC_MODE = "DPST-20-3";
	public static final String DPT_PRIORITY = "DPST-20-4";
	public static final String DPT_LIGHT_APPLICATION_MODE = "DPST-20-5";
	public static final String DPT_APPLICATION_AREA = "DPST-20-6";
	public static final String DPT_ALARM_CLASS_TYPE = "DPST-20-7";
	public static final String DPT_PSU_MODE = "DPST-20-8";
	public static final String DPT_ERROR_CLASS_SYSTEM = "DPST-20-11";
	public static final String DPT_ERROR_CLASS_HVAC = "DPST-20-12";
	public static final String DPT_TIME_DELAY = "DPST-20-13";
	public static final String DPT_BEAUFORT_WIND_FORCE_SCALE = "DPST-20-14";
	public static final String DPT_SENSOR_SELECT = "DPST-20-17";
	public static final String DPT_ACTUATOR_CONNECT_TYPE = "DPST-20-20";
	public static final String DPT_FUEL_TYPE = "DPST-20-100";
	public static final String DPT_BURNER_TYPE = "DPST-20-101";
	public static final String DPT_HVAC_MODE = "DPST-20-102";
	public static final String DPT_DHW_MODE = "DPST-20-103";
	public static final String DPT_LOAD_PRIORITY = "DPST-20-104";
	public static final String DPT_HVAC_CONTR_MODE = "DPST-20-105";
	public static final String DPT_HVAC_EMERG_MODE = "DPST-20-106";
	public static final String DPT_CHANGEOVER_MODE = "DPST-20-107";
	public static final String DPT_VALVE_MODE = "DPST-20-108";
	public static final String DPT_DAMPER_MODE = "DPST-20-109";
	public static final String DPT_HEATER_MODE = "DPST-20-110";
	public static final String DPT_FAN_MODE = "DPST-20-111";
	public static final String DPT_MASTER_SLAVE_MODE = "DPST-20-112";
	public static final String DPT_STATUS_ROOM_SETP = "DPST-20-113";
	public static final String DPT_METERING_DEVICE_TYPE = "DPST-20-114";
	public static final String DPT_ADA_TYPE = "DPST-20-120";
	public static final String DPT_BACKUP_MODE = "DPST-20-121";
	public static final String DPT_START_SYNCHRONIZATION = "DPST-20-122";
	public static final String DPT_BEHAVIOUR_LOCK_UNLOCK = "DPST-20-600";
	public static final String DPT_BEHAVIOUR_BUS_POWER_UP_DOWN = "DPST-20-601";
	public static final String DPT_DALI_FADE_TIME = "DPST-20-602";
	public static final String DPT_BLINKING_MODE = "DPST-20-603";
	public static final String DPT_LIGHT_CONTROL_MODE = "DPST-20-604";
	public static final String DPT_SWITCH_PB_MODEL = "DPST-20-605";
	public static final String DPT_PB_ACTION = "DPST-20-606";
	public static final String DPT_DIMM_PB_MODEL = "DPST-20-607";
	public static final String DPT_SWITCH_ON_MODE = "DPST-20-608";
	public static final String DPT_LOAD_TYPE_SET = "DPST-20-609";
	public static final String DPT_LOAD_TYPE_DETECTED = "DPST-20-610";
	public static final String DPT_SAB_EXCEPT_BEHAVIOUR = "DPST-20-801";
	public static final String DPT_SAB_BEHAVIOUR_LOCK_UNLOCK = "DPST-20-802";
	public static final String DPT_SSSB_MODE = "DPST-20-803";
	public static final String DPT_BLINDS_CONTROL_MODE = "DPST-20-804";
	public static final String DPT_COMM_MODE = "DPST-20-1000";
	public static final String DPT_ADD_INFO_TYPES = "DPST-20-1001";
	public static final String DPT_RF_MODE_SELECT = "DPST-20-1002";
	public static final String DPT_RF_FILTER_SELECT = "DPST-20-1003";
	
	/******** DPT-21
   ************************************/
	public static final String DPT_21 = "DPT-21";
	/**
	 * Main type 21 is an eight-bit set. Each bit is an independent flag, so one byte can report
	 * several conditions at once, unlike the single choice of a type-20 enumeration.
	 */
	public static final String DPT_STATUS_GEN = "DPST-21-1";
	public static final String DPT_DEVICE_CONTROL= "DPST-21-2";
	public static final String DPT_FORCE_SIGN = "DPST-21-100";
	public static final String DPT_FORCE_SIGN_COOL = "DPST-21-101";
	public static final String DPT_STATUS_RHC = "DPST-21-102";
	public static final String DPT_STATUS_SDHWC = "DPST-21-103";
	public static final String DPT_FUEL_TYPE_SET = "DPST-21-104";
	public static final String DPT_STATUS_RCC = "DPST-21-105";
	public static final String DPT_STATUS_AHU = "DPST-21-106";
	public static final String DPT_LIGHT_ACTUATOR_ERROR_INFO = "DPST-21-601";
	public static final String DPT_RF_MODE_INFO = "DPST-21-1000";
	public static final String DPT_RF_FILTER_INFO = "DPST-21-1001";
	public static final String DPT_CHANNEL_ACTIVATION_8 = "DPST-21-1010";
    
	/******** DPT-22
   ************************************/
	public static final String DPT_22 = "DPT-22";
	/**
	 * Main type 22 is the 16-bit set form of type 21. Subtype 101 is declared before subtype 100,
	 * and declaration order has no effect on any value.
	 */
	public static final String DPT_STATUS_RHCC = "DPST-22-101";
	public static final String DPT_STATUS_DHWC= "DPST-22-100";
	public static final String DPT_MEDIA  = "DPST-22-1000";
	public static final String DPT_CHANNEL_ACTIVATION_16 = "DPST-22-1010";
		  
	/******** DPT-23
   ************************************/
	public static final String DPT_23 = "DPT-23";
	/**
	 * Main type 23 is a two-bit enumeration, giving four possible states per subtype.
	 */
	public static final String DPT_ON_OFF_ACTION = "DPST-23-1";
	public static final String DPT_ALARM_REACTION = "DPST-23-2";
	public static final String DPT_UP_DOWN_ACTION = "DPST-23-3";
	public static final String DPT_HVAC_PB_ACTION = "DPST-23-102";
		  
	/******** DPT-25
   ************************************/
	public static final String DPT_25 = "DPT-25";
	/**
	 * Main type 25 is one byte read as two separate four-bit nibbles.
	 */
	public static final String DPT_DOUBLE_NIBBLE = "DPST-25-1000";
		  
	/******** DPT-26
   ************************************/
	public static final String DPT_26 = "DPT-26";
	/**
	 * Main type 26 is one byte holding a scene number and a status bit.
	 */
	public static final String DPT_SCENE_INFO = "DPST-26-1";
	
	/******** DPT-27
   ************************************/
	public static final String DPT_27 = "DPT-27";
	/**
	 * Main type 27 is 32 bits: 16 mask bits mark which of 16 on/off bits are valid, so one value
	 * can report up to 16 channels.
	 */
	public static final String DPT_COMBINED_INFO_ON_OFF = "DPST-27-1";
	
	/******** DPT-28
   ************************************/
	public static final String DPT_UTF8 = "DPST-28-1";
	
	/******** DPT-29
   ************************************/
	public static final String DPT_29 = "DPT-29";
	/**
	 * Main type 29 is signed 64-bit. Subtypes 10, 11 and 12 line up by number and name with
	 * DPST-13-10, DPST-13-11 and DPST-13-12, widening those 32-bit energy counters.
	 */
	public static final String DPT_ACTIVE_ENERGY_V64 = "DPST-29-10";
	public static final String DPT_APPARANT_ENERGY_V64 = "DPST-29-11";
	public static final String DPT_REACTIVE_ENERGY_V64 = "DPST-29-12";
		  
	/******** DPT-30
   ************************************/
	public static final String DPT_30 = "DPT-30";
	/**
	 * Subtype 1010 appears in three sizes: DPST-21-1010 with 8 channels, DPST-22-1010 with 16 and
	 * this one with 24. Only the main number tells them apart.
	 */
	public static final String DPT_CHANNEL_ACTIVATION_24 = "DPST-30-1010";
	
	/******** DPT-206
   ************************************/
	public static final String DPT_206 = "DPT-206";
	/**
	 * Main type 206 pairs a 16-bit time delay with a one-byte mode. The subtypes' names match the
	 * enumerations DPST-20-102, DPST-20-103, DPST-20-3 and DPST-20-2, but their subtype numbers do
	 * not.
	 */
	public static final String DPT_HVAC_MODE_NEXT = "DPST-206-100";
	public static final String DPT_DHW_MODE_NEXT = "DPST-206-102";
	public static final String DPT_OCC_MODE_NEXT = "DPST-206-104";
	public static final String DPT_BUILDING_MODE_NEXT = "DPST-206-105";
	
	/******** DPT-213
   ************************************/
	public static final String DPT_TEMP_ROOM_SETP_SET = "DPST-213-100";
	
	/******** DPT-217
   ************************************/
	public static final String DPT_217 = "DPT-217";
	/**
	 * Main type 217 is 16 bits split into a five-bit magic number, a five-bit version and a
	 * six-bit revision.
	 */
	public static final String DPT_VERSION = "DPST-217-1";
	
	/******** DPT-219
   ************************************/
	public static final String DPT_219 = "DPT-219";
	/**
	 * Main type 219 has one subtype, a multi-byte alarm record.
	 */
	public static final String DPT_ALARM_INFO = "DPST-219-1";
	
	/******** DPT-222
   ************************************/
	public static final String DPT_222 = "DPT-222";
	/**
	 * Main type 222 holds three two-byte floats, each encoded like type 9, one per setpoint.
	 * Subtype 101 carries shift values rather than absolute setpoints.
	 */
	public static final String DPT_TEMP_ROOM_SETP_SET_F16 = "DPST-222-100";
	public static final String DPT_TEMP_ROOM_SETP_SET_SHIFT_F16 = "DPST-222-101";
	
	/******** DPT-229
   ************************************/
	public static final String DPT_229 = "DPT-229";
	/**
	 * Main type 229 has one subtype: a signed 32-bit counter together with a value-information
	 * byte and a status byte.
	 */
	public static final String DPT_METERING_VALUE = "DPST-229-1";
	
	/******** DPT-230
   ************************************/
	public static final String DPT_230 = "DPT-230";
	/**
	 * This subtype falls in the 1000 block, like DPST-22-1000 and the RF subtypes of types 20 and
	 * 21.
	 */
	public static final String DPT_MBUS_ADDRESS = "DPST-230-1000";
		  
	/******** DPT-232
   ************************************/
	public static final String DPT_232 = "DPT-232";
	/**
	 * Main type 232 holds three bytes, red, green and blue, each 0 to 255. For example, 0xFF8000
	 * is full red, about half green and no blue.
	 */
	public static final String DPT_COLOUR_RGB = "DPST-232-600";
		  
	/******** DPT-234
   ************************************/
	public static final String DPT_234 = "DPT-234";
	/**
	 * Main type 234 holds two ASCII letters forming a language code.
	 */
	public static final String DPT_LANGUAGE_CODE_ALPHA2_ASCII = "DPST-234-1";
	
	/******** DPT-235
   ************************************/
	public static final String DPT_235 = "DPT-235";
	/**
	 * Main type 235 combines a signed energy value with a tariff number and validity bits.
	 */
	public static final String DPT_TARIFF_ACTIVE_ENERGY = "DPST-235-1";
							  
	/******** DPT-237
   ************************************/
	public static final String DPT_237 = "DPT-237";
	/**
	 * Subtype 600 here, in DPST-238-600 and in DPST-232-600 sits in the same block as DPST-20-600
	 * to DPST-20-610 and DPST-21-601.
	 */
	public static final String DPT_DALI_CONTROL_GEAR_DIAGNOSTIC = "DPST-237-600";
		  
	/******** DPT-238
   ************************************/
	public static final String DPT_238 = "DPT-238";
	/**
	 * Shares subtype 600 with DPST-237-600, so the main number alone separates the two diagnostic
	 * types.
	 */
	public static final String DPT_DALI_DIAGNOSTICS = "DPST-238-600";
		  
	/******** DPT-240
   ************************************/
	public static final String DPT_240 = "DPT-240";
	/**
	 * Main type 240 packs a height position and a slat position together with validity bits.
	 * Subtype 800 shares its block with DPST-241-800 and DPST-20-801 to DPST-20-804.
	 */
	public static final String DPT_COMBINED_POSITION = "DPST-240-800";
		  
	/******** DPT-241
   ************************************/
	public static final String DPT_241 = "DPT-241";
	/**
	 * Shares subtype 800 with DPST-240-800; only the main number in the string tells the two
	 * apart.
	 */
	public static final String DPT_STATUS_SAB = "DPST-241-800";
	
	/******** DPT-516
   ************************************/
	public static final String DPT_516 = "DPT-516";

}
