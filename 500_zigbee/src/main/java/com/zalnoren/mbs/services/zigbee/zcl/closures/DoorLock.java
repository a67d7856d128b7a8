package com.zalnoren.mbs.services.zigbee.zcl.closures;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface contains attributes, commands and command responses in Door Lock cluster.
 * 
 */
@ProviderType
public interface DoorLock {
	/** This cluster id */
	public static final int ID = 0x0101;
	
	/** Attribute id's ---------------------------------------------------------------------------- */
	
	/** [enumeration 8 bit] Represents the current state of the lock (0 - Not fully locked, 1 - locked, 2 unlocked, 3 undefined) */
	public static final int LOCK_STATE = 0x0000;
	
	/** [enumeration 8 bit] Specifies the lock type (0 - deadbolt, 1 - magnetic, 2, other, 3 - mortise, 4 - rim, 5 - latch bolt).  */
	public static final int LOCK_TYPE = 0x0001;
	
	/** [boolean] Specifies whether an Actuator is enabled and turns true when the lock and unlock command receipt (default value is true) */
	public static final int ACTUATOR_ENABLED = 0x0002;
	
	/** [enumeration 8 bit] Specifies the state of the Door (0 - open, 1 - closed, 2 - error jammed, 3 - error forced open, 4 ,error unspecified (default value is 1)) */
	public static final int DOOR_STATE = 0x0003;
	
	/** [uint16] When Enable Logging is true, indicates the number of periods the door has been open */
	public static final int DOOR_OPEN_EVENTS = 0x0004;
	
	/** [uint16] When Enable Logging is true, indicates the number of periods the door has been closed */
	public static final int DOOR_CLOSED_EVENTS = 0x0005;
	
	/** [uint16] When Enable Logging is true, indicates the number of minutes the door has been open (assuming closed initially) since last door closed event */	
	public static final int OPEN_PERIOD = 0x0006;
	
	/** Lock door command id */
	public static final int LOCK_DOOR = 0x00;
	/** Unlock door command id */
	public static final int UNLOCK_DOOR = 0x01;
	/** Lock door response command id */
	public static final int LOCK_RSP = 0x00;
	/** Unlock door response command id */
	public static final int UNLOCK_RSP = 0x01;
	
	/** [uint16] Maximum number of Pin/Password/Codes records, PIN/Password/Codes records are read write forex. NumberOfLogRecordSupported - 1 negative responses shall be sent for records greater than this value */
	public static final int NUMBER_OF_LOG_RECORDS_SUPPORTED = 0x0010;
	
	/** [uint16] Maximum number of all the users that can be configured minimum 1 maximum 0xFFFFFFFE (default value is 10) */
	public static final int NUMBER_OF_TOTAL_USERS_SUPPORTED = 0x0011;
	/** [uint16] Maximum number of PIN users that can be configured minimum 1 maximum 0xFFFFFFFE (default value is 10) */
	public static final int NUMBER_OF_PIN_USERS_SUPPORTED = 0x0012;
	/** [uint16] Maximum number of RF card users that can be configured minimum 1 maximum 0xFFFFFFFE (default value is 10) */
	public static final int NUMBER_OF_RFID_USERS_SUPPORTED = 0x0013;
	/** [uint8] Maximum number of Week Day Schedule per user minimum 1 maximum 0xFFFFFFFE (default value is 10). The value of thisattribute shall be greater than or equal to 10 if the NumberOfWeedDaySchedulesSupportedPerUser attribute is supported. */
	public static final int NUMBER_OF_WEEKDAY_SCHEDULES_SUPPORTED_PER_USER = 0x0014;
	/** [uint8] Maximum number of Year Day Schedule per user minimum 1 maximum 0xFFFFFFFE (default value is 10). The value of this attribute shall be greater than or equal to 
			10 if the NumberOfYearDaySchedulesSupportedPerUser attribute is supported. */
	public static final int NUMBER_OF_YEAR_DAY_SCHEDULES_SUPPORTED_PER_USER = 0x0015;
	/** [uint8] Maximum number of Holiday Schedule minimum 1 maximum 0xFFFFFFFE (default value is 10). The value of this attribute shall be greater than or equal to 10 if the
	 * NumberOfHolidaySchedulesSupported attribute is supported */
	public static final int NUMBER_OF_HOLIDAY_SCHEDULES_SUPPORTED = 0x0016;
	/** [uint8] Maximum PIN Code length, minimum is 4 maximum is 10 (default is 6) */
	public static final int MAX_PIN_CODE_LENGTH = 0x0017;
	/** [uint8] Minimum Code Length Supported, minimum is 4 maximum is 10 (default is 4) */
	public static final int MIN_PIN_CODE_LENGTH = 0x0018;
	/** [uint8] Maximum length of RF Code Supported, minimum is 4 maximum is 10 */
	public static final int MAX_RFID_CODE_LENGTH = 0x0019;
	/** [uint8] Minimum length of RF Code Supported, minimum is 4 maximum is 10 */
	public static final int MIN_RFID_CODE_LENGTH = 0x001A;
	/* ---------- */
	
	
	/* ----------
	 * Pre Configurable attributes
	 */
	/** [boolean] When set, then log records are written via the Get Log Record command. When reset, no records are written  */
	public static final int ENABLE_LOGING = 0x0020;
	/** [uint8] Represents the language that will be used on the keypad or screen display Not used, but keep attribute for possible future use. (i.e. default is 0xFFFF) */
	public static final int LANGUAGE = 0x0021;
	/** [uint8] Represents the LED settings (default is 0x00) */
	public static final int LED_SETTINGS = 0x0022;
	/** [uint32] Represents auto relock time (in seconds) after lock or unlock command received */
	public static final int AUTO_RELOCK_TIME = 0x0023;
	/** [uint8] Represents the volume level on a key pad and screen device default is 0x03 */
	public static final int SOUND_VOLUME = 0x0024;
	/** [bitmap8] Represents the current operating mode (default is 0x04) */
	public static final int OPERATING_MODE = 0x0025;
	/** [bitmap16] Represents the supported operating modes (default is 0x0031) */
	public static final int SUPPORTED_OPERATING_MODES = 0x0026;
	/** [bitmap32] Reserved. Default is 0x00000000 */
	public static final int DEFAULT_CONFIGURATION_REGISTER = 0x0027;
	/** [boolean] Set: A lock can be programmed locally	Reset: A lock is disabled from being programmed locally (default true) */
	public static final int ENABLE_LOCAL_PROGRAMMING = 0x0028;
	/** [boolean] Set: One Touch locking is enabled */
	public static final int ENABLE_ONE_TOUCH_LOCKING = 0x0029;
	/** [boolean] Set: Inside Status LED is enabled */
	public static final int ENABLE_INSIDE_STATUS_LED = 0x002A;
	/** [boolean] Set: Privacy Mode Button functionality (when located on the outside of the door) is disabled. (Default true) */
	public static final int ENABLE_PRIVACY_MODE_BUTTON = 0x002B;
	
	/** [uint8] Represents the value of acceptable number of user code entry attempts (default is 0xFF) */
	public static final int WRONG_CODE_ENTRY_LIMIT = 0x0030;
	/** [uint8] Represents the number of minutes to temporarily disable the user interface if the WPCEL is set to a non-zero value and a series of wrong codes are entered(default is 0xFF) */
	public static final int USER_CODE_TEMPORARY_DISABLE_TIME = 0x0031;
	/** [boolean] Set: The lock is able to send PIN or RFID information over the air. Not used, but keep attribute for possible future use (i.e. default is True) */
	public static final int SEND_PIN_OVER_THE_AIR = 0x0032;
	/** [boolean] Set: The RF module is to require a PIN and RFID for operation */
	public static final int REQUIRE_PIN_FOR_RF_OPERATION = 0x0033;
	/** [uint8] Represents the zigbee security level (default is 0x00) */
	public static final int ZIGBEE_SECURITY_LEVEL = 0x0034;
	/* ---------- */
	
	/* ----------
	 * Lock attributes, default values are all 0x00
	 */
	/** [bitmap16] Represents the alarm mask */
	public static final int ALARM_MASK = 0x0040;
	/** [bitmap16] Represents the keypad operation event mask */
	public static final int KEYPAD_OPERATION_EVENT_MASK = 0x0041;
	/** [bitmap16] Represents the RF operation event mask */
	public static final int RF_OPERATION_EVENT_MASK = 0x0042;
	/** [bitmap16] Represents the manual operation event mask */
	public static final int MANUAL_OPERATION_EVENT_MASK = 0x0043;
	/** [bitmap16] Represents the RFID operation event mask */
	public static final int RFID_OPERATION_EVENT_MASK = 0x0044;
	/** [bitmap16] Represents the keypad programming event mask */
	public static final int KEYPAD_PROGRAMMING_EVENT_MASK = 0x0045;
	/** [bitmap16] Represents the RF programming event mask */
	public static final int RF_PROGRAMMING_EVENT_MASK = 0x0046;
	/** [bitmap16] Represents the RFID programming event mask */
	public static final int RFID_PROGRAMMING_EVENT_MASK = 0x0047;
	/* ---------- */
	
	
	/** Server commands received */
	public static final int TOGGLE = 0x02;
	/**
	 * Ids from here to CLEAR_ALL_RFID_CODES are client-to-server command ids and share the
	 * 0x00-0x19 range with the response ids below, so the command id alone does not say which one
	 * a frame carries. The direction bit of the frame control has to be checked as well.
	 */
	public static final int UNLOCK_WITH_TIMEOUTE = 0x03;
	/**
	 * Numbering is sequential from 0x04. Inserting or reordering a constant here would shift the
	 * wire id, so each value is fixed independently of its position.
	 */
	public static final int GET_LOG_RECORD = 0x04;
	public static final int SET_PIN_CODE = 0x05;
	public static final int GET_PIN_CODE = 0x06;
	public static final int CLEAR_PIN_CODE = 0x07;
	public static final int CLEAR_ALL_PIN_CODES = 0x08;
	public static final int SET_USER_STATUS = 0x09;
	public static final int GET_USER_STATUS = 0x0A;
	public static final int SET_WEEKDAY_SCHEDULE = 0x0B;
	public static final int GET_WEEKDAY_SCHEDULE = 0x0C;
	public static final int CLEAR_WEEKDAY_SCHEDULE = 0x0D;
	public static final int SET_YEAR_DAY_SCHEDULE = 0x0E;
	public static final int GET_YEAR_DAY_SCHEDULE = 0x0F;
	public static final int CLEAR_YEAR_DAY_SCHEDULE = 0x10;
	public static final int SET_HOLIDAY_SCHEDULE = 0x11;
	public static final int GET_HOLIDAY_SCHEDULE = 0x12;
	public static final int CLEAR_HOLIDAY_SCHEDULE = 0x13;
	public static final int SET_USER_TYPE = 0x14;
	public static final int GET_USER_TYPE = 0x15;
	public static final int SET_RFID_CODE = 0x16;
	public static final int GET_RFID_CODE = 0x17;
	public static final int CLEAR_RFID_CODE = 0x18;
	/**
	 * 0x19 is the last request id. The notification ids start at 0x20, leaving 0x1A-0x1F unused in
	 * this interface.
	 */
	public static final int CLEAR_ALL_RFID_CODES = 0x19;
	
	/** Server commands generated, Client commands received are identified by the same Id's.  */
	public static final int TOGGLE_RESPONSE = 0x02;
	/**
	 * Every response id equals the id of its request, for example SET_PIN_CODE 0x05 and
	 * SET_PIN_CODE_RESPONSE 0x05. The pairs must stay equal when either side is edited.
	 */
	public static final int UNLOCK_WITH_TIMEOUTE_RESPONSE = 0x03;
	public static final int GET_LOG_RECORD_RESPONSE = 0x04;
	public static final int SET_PIN_CODE_RESPONSE = 0x05;
	public static final int GET_PIN_CODE_RESPONSE = 0x06;
	public static final int CLEAR_PIN_CODE_RESPONSE = 0x07;
	public static final int CLEAR_ALL_PIN_CODES_RESPONSE = 0x08;
	public static final int SET_USER_STATUS_RESPONSE = 0x09;
	public static final int GET_USER_STATUS_RESPONSE = 0x0A;
	public static final int SET_WEEKDAY_SCHEDULE_RESPONSE = 0x0B;
	public static final int GET_WEEKDAY_SCHEDULE_RESPONSE = 0x0C;
	public static final int CLEAR_WEEKDAY_SCHEDULE_RESPONSE = 0x0D;
	public static final int SET_YEAR_DAY_SCHEDULE_RESPONSE = 0x0E;
	public static final int GET_YEAR_DAY_SCHEDULE_RESPONSE = 0x0F;
	public static final int CLEAR_YEAR_DAY_SCHEDULE_RESPONSE = 0x10;
	public static final int SET_HOLIDAY_SCHEDULE_RESPONSE = 0x11;
	public static final int GET_HOLIDAY_SCHEDULE_RESPONSE = 0x12;
	public static final int CLEAR_HOLIDAY_SCHEDULE_RESPONSE = 0x13;
	public static final int SET_USER_TYPE_RESPONSE = 0x14;
	public static final int GET_USER_TYPE_RESPONSE = 0x15;
	public static final int SET_RFID_CODE_RESPONSE = 0x16;
	public static final int GET_RFID_CODE_RESPONSE = 0x17;
	public static final int CLEAR_RFID_CODE_RESPONSE = 0x18;
	/**
	 * The last response id mirrors CLEAR_ALL_RFID_CODES (0x19).
	 */
	public static final int CLEAR_ALL_RFID_CODES_RESPONSE = 0x19;
	
	/** Server commands generated */
	public static final int OPERATION_EVENT_NOTIFICATION = 0x20;
	/**
	 * These two notifications are sent by the server unprompted and have no matching request id.
	 * They sit at 0x20 so they stay clear of the 0x00-0x19 request and response range.
	 */
	public static final int PROGRAMING_EVENT_NOTIFICATION = 0x21;
	
}
