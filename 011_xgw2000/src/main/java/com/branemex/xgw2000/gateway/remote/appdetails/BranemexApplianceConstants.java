/*
 * Shared names and codes for the appliance gateway: keys for entry maps, names of ControlUnit
 * state variables, remote-control flag values, device state codes, appliance type IDs and
 * operation names. Every field is implicitly public static final, so the interfaces that extend
 * this one and their implementations use these names unqualified.
 */
package com.branemex.xgw2000.gateway.remote.appdetails;

public interface BranemexApplianceConstants {
	/**
	 * Keys of the entry maps built by the implementations. Field and state entries carry all five.
	 * Action entries carry only ID, LocalizedID and Filter, and the LastModified entry carries ID,
	 * Value and Filter.
	 */
	final static String PROPERTY_ID = "ID";
	final static String PROPERTY_VALUE = "Value";
	final static String PROPERTY_LOCALIZED_ID = "LocalizedID";
	final static String PROPERTY_LOCALIZED_VALUE = "LocalizedValue";
	final static String PROPERTY_FILTER = "Filter";

	/* Appliance queries */
	final static String PROPERTY_BRANEMEX_ID = "branemexId";
	/**
	 * Names of state variables read from a ControlUnit; BranemexApplianceImpl also uses each name
	 * as the ID of the entry built from it, while the number behind branemexId comes from GWUtils.
	 */
	final static String PROPERTY_DEVICE_STATUS = "deviceStatus";
	final static String PROPERTY_DEVICE_STATE = "deviceState";
	final static String PROPERTY_START_TIME_RELATIVE = "startTime";
	final static String PROPERTY_PROGRAM_ID = "programId";
	final static String PROPERTY_CURRENT_PHASE = "currentPhase";
	final static String PROPERTY_START_TIME_ABSOLUTE = "startTimeAbs";
	final static String PROPERTY_FINISH_TIME_ABSOLUTE = "finishTimeAbs";
	final static String PROPERTY_SMART_START_TIME_RELATIVE = "smartStartTime";
	final static String PROPERTY_REMAINING_TIME = "remainingTime";
	final static String PROPERTY_PRODUCT_MODEL = "productModel";
	final static String PROPERTY_PRODUCT_TYPE_NAME = "productTypeName";
	final static String PROPERTY_DRIVER_VERSION = "driverVersion";
	final static String PROPERTY_SOFTWARE_VERSION = "softwareVersion";
	final static String PROPERTY_FABRICATION_NUMBER = "fabricationNumber";
	final static String PROPERTY_FABRICATION_INDEX = "fabricationIndex";

	/* Appliance remote status */
	final static byte PROPERTY_REMOTE_CONTROL_DISABLED = 0;
	/**
	 * Values to compare with getRemoteEnabledFlag, which narrows the remoteEnabled variable to a
	 * byte.
	 */
	final static byte PROPERTY_REMOTE_CONTROL_TEMP_LOCKED = 7;
	final static byte PROPERTY_REMOTE_CONTROL_ENABLED = 15;

	/* Appliance states */
	final static int PROPERTY_DEVICE_STATE_OFF = 1;
	/**
	 * Codes of the deviceState variable. BranemexApplianceImpl tests RUNNING, PAUSE, RINSE_HOLD,
	 * PROGRAMMED and PWTS to choose resource names and Filter flags, and getApplianceState builds
	 * state.<code> from the raw value, so 5 gives state.5.
	 */
	final static int PROPERTY_DEVICE_STATE_STANDBY = 2;
	final static int PROPERTY_DEVICE_STATE_PROGRAMMED = 3;
	final static int PROPERTY_DEVICE_STATE_PWTS = 4;
	final static int PROPERTY_DEVICE_STATE_RUNNING = 5;
	final static int PROPERTY_DEVICE_STATE_PAUSE = 6;
	final static int PROPERTY_DEVICE_STATE_END = 7;
	final static int PROPERTY_DEVICE_STATE_FAILURE = 8;
	final static int PROPERTY_DEVICE_STATE_INTERRUPT = 9;
	final static int PROPERTY_DEVICE_STATE_IDLE = 10;
	final static int PROPERTY_DEVICE_STATE_RINSE_HOLD = 11;
	final static int PROPERTY_DEVICE_STATE_SERVICE = 12;
	final static int PROPERTY_DEVICE_STATE_SUPER_FREEZING = 13;
	final static int PROPERTY_DEVICE_STATE_SUPER_COOLING = 14;
	/**
	 * The value 39 is also used by PROPERTY_DEVICE_BM_OVEN_DOUBLE; state codes and type IDs are
	 * separate code sets, so compare each only with the variable it describes.
	 */
	final static int PROPERTY_DEVICE_STATE_STOP_AND_GO = 39;

	/* Special device state */
	final static int PROPERTY_DEVICE_STATE_DEFAULT = 144;
	final static int PROPERTY_DEVICE_STATE_LOCKED = 145;

	/* Appliance types */
	final static int PROPERTY_DEVICE_WASHING_MACHINE = 1;
	/**
	 * Appliance type IDs as returned by GWUtils.getBranemexId; getApplianceClass turns an ID into
	 * the resource name branemex.<id>, and isOven matches twelve of these codes.
	 */
	final static int PROPERTY_DEVICE_TUMBLE_DRYER = 2;
	final static int PROPERTY_DEVICE_WASHING_MACHINE_SEMI_PROF = 3;
	final static int PROPERTY_DEVICE_TUMBLE_DRYER_SEMI_PROF = 4;
	final static int PROPERTY_DEVICE_WASHING_MACHINE_PROF = 5;
	final static int PROPERTY_DEVICE_TUMBLE_DRYER_PROF = 6;
	final static int PROPERTY_DEVICE_DISHWASHER = 7;
	final static int PROPERTY_DEVICE_DISHWASHER_SEMI_PROF = 8;
	final static int PROPERTY_DEVICE_DISHWASHER_PROF = 9;
	final static int PROPERTY_DEVICE_RANGE_COOKER = 10;
	final static int PROPERTY_DEVICE_RANGE_COOKER_MW = 11;
	final static int PROPERTY_DEVICE_OVEN = 12;
	final static int PROPERTY_DEVICE_BM_OVEN = 13;
	final static int PROPERTY_DEVICE_HOB_HIGHLIGHT = 14;
	final static int PROPERTY_DEVICE_STEAM_OVEN = 15;
	final static int PROPERTY_DEVICE_MW_OVEN = 16;
	final static int PROPERTY_DEVICE_COFFEE_SYSTEM = 17;
	final static int PROPERTY_DEVICE_HOOD = 18;
	final static int PROPERTY_DEVICE_REFRIGERATOR = 19;
	final static int PROPERTY_DEVICE_FREEZER = 20;
	final static int PROPERTY_DEVICE_REFRIGERATOR_FREEZER = 21;
	final static int PROPERTY_DEVICE_CHEST_FREEZER = 22;
	final static int PROPERTY_DEVICE_VACUUM_CLEANER = 23;
	final static int PROPERTY_DEVICE_WASHING_DRYER = 24;
	final static int PROPERTY_DEVICE_CROCKERY_WARMER = 25;
	final static int PROPERTY_DEVICE_DRINK_DISPENSER = 26;
	final static int PROPERTY_DEVICE_HOB_INDUCTION = 27;
	final static int PROPERTY_DEVICE_HOB_GAS = 28;
	final static int PROPERTY_DEVICE_HOB_HIGHLIGHT_INDUCTION_COMBI = 29;
	final static int PROPERTY_DEVICE_HOB_HIGHLIGHT_GAS_COMBI = 30;
	final static int PROPERTY_DEVICE_STEAM_OVEN_COMBI = 31;
	final static int PROPERTY_DEVICE_WINE_STORAGE_CABINET = 32;
	final static int PROPERTY_DEVICE_WINE_TEMPERATURE_CABINET = 33;
	final static int PROPERTY_DEVICE_WINE_STORAGE_TEMPERATURE_CABINET = 34;
	final static int PROPERTY_DEVICE_OVEN_DOUBLE = 35;
	final static int PROPERTY_DEVICE_STEAM_OVEN_DOUBLE = 36;
	final static int PROPERTY_DEVICE_STEAM_OVEN_COMBI_DOUBLE = 37;
	final static int PROPERTY_DEVICE_MW_OVEN_DOUBLE = 38;
	final static int PROPERTY_DEVICE_BM_OVEN_DOUBLE = 39;

	/* Appliance operations */
	final static String OPERATION_START = "start";
	/**
	 * Operation names as plain strings; executeOperation takes its operation name as a String, so
	 * a misspelt name is not caught at compile time.
	 */
	final static String OPERATION_STOP = "stop";
	final static String OPERATION_START_SUPERCOOLING = "startSupercooling";
	final static String OPERATION_START_SUPERFREEZING = "startSuperfreezing";
	final static String OPERATION_STOP_SUPERCOOLING = "stopSupercooling";
	final static String OPERATION_STOP_SUPERFREEZING = "stopSuperfreezing";
	final static String OPERATION_SWITCH_ON = "switchOn";
	final static String OPERATION_SWITCH_OFF = "switchOff";
	final static String OPERATION_START_LIGHT = "startLightFunction";
	final static String OPERATION_STOP_LIGHT = "stopLightFunction";
}
