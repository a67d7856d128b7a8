/*
 * Holds the string names of the KNX adapter datapoints, plus key suffixes and two mode codes, as
 * public static constants with no behaviour, so every reference reads one shared literal.
 */
package com.welvera.domovea.devices.knx.constants;

/**
 * Provides all constants related to the KNX adapter datapoints.
 *
 */
public class KnxDataPointConstants {
	
	/**
	 * Private so the class is never instantiated; only its static fields are meant for use.
	 */
	private KnxDataPointConstants() {
	}
	
	/**
	 * Datapoint names share the dp_ prefix with lowercase words joined by underscores, for example
	 * dp_hvac_mode_status.
	 */
	public static final String DP_GENERIC = "dp_generic";

	public static final String DP_STATUS = "dp_status"; // NOSONAR
	
	public static final String DP_COMMAND = "dp_command";

	public static final String DP_ACTIVATE = "dp_activate";

	public static final String DP_LEVEL = "dp_level";
	
	public static final String DP_TEXT = "dp_text";

	public static final String DP_OVERRIDE = "dp_override";

	public static final String DP_EXEMPT = "dp_exempt";

	public static final String DP_MODE = "dp_mode";
	
	public static final String DP_SPEED = "dp_speed";

	public static final String DP_TIMER = "dp_timer";

	public static final String DP_UPDOWN = "dp_updown";

	public static final String DP_STOP = "dp_stop";

	public static final String DP_INDEX = "dp_index";

	public static final String DP_SCENE = "dp_scene";

	public static final String DP_FLOW = "dp_flow";
	
	public static final String DP_TARIFF = "dp_tariff";
	
	/**
	 * ACTIVATE and STATUS hold the same words as DP_ACTIVATE and DP_STATUS but without the dp_
	 * prefix, so the two forms are distinct strings and not interchangeable.
	 */
	public static final String ACTIVATE = "activate"; // NOSONAR

	public static final String STATUS = "status";
	
	public static final String DP_LOAD_SHEDDING = "dp_load_shedding";
	
	public static final String DP_HEATING_MODE = "dp_heating_mode";
	
	public static final String DP_HEATING_INDICATION = "dp_heating_indication";
	
	public static final String DP_TEMPERATURE = "dp_temperature";
	
	public static final String DP_UPDOWN_COMMAND = "dp_updown_command";

	public static final String DP_OPENED_STATUS = "dp_opened_status";

	public static final String DP_CLOSED_STATUS = "dp_closed_status";

	public static final String DP_STOP_STEPUPDOWNSLATS_COMMAND = "dp_stop_stepupdownslats_command";

	public static final String DP_HVAC_MODE_COMMAND = "dp_hvac_mode_command";
	
	public static final String DP_HVAC_MODE_STATUS = "dp_hvac_mode_status";
	
	public static final String DP_HVAC_MODE_COMFORT_STATUS = "dp_hvac_mode_comfort_status";
	
	public static final String DP_HVAC_MODE_STANDBY_STATUS = "dp_hvac_mode_standby_status";
	
	public static final String DP_HVAC_MODE_ECONOMY_STATUS = "dp_hvac_mode_economy_status";
	
	public static final String DP_HVAC_MODE_PROTECTION_STATUS = "dp_hvac_mode_protection_status";
	
	/**
	 * Each suffix starts with a dot, so appending one to a name gives a separate key, e.g.
	 * DP_STATUS + SUFFIX_DP_TYPE yields dp_status.type.
	 */
	public static final String SUFFIX_DP_TYPE = ".type"; // NOSONAR
	
	public static final String SUFFIX_DP_FLAGS = ".flags"; // NOSONAR
	
	public static final String SUFFIX_DP_ADDRESS = ".address"; // NOSONAR

	/**
	 * Mode codes are upper case with no prefix, unlike the datapoint names.
	 */
	public static final String MODE_DP_CW = "CW";

	public static final String MODE_DP_CRTU = "CRTU";

}
