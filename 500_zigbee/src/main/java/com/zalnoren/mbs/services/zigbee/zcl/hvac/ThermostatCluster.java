package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Thermostat cluster.
 * 
 */
@ProviderType
public interface ThermostatCluster {
	/**
	 * Thermostat cluster id.
	 */
	int ID = 0x0201;
	
	/*
	 * Attribute IDs
	 */
	
	/**
	 * Local temperature measured by the built in thermostat.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int LOCAL_TEMPERATURE = 0x0000;

	/**
	 * Outdoor temperature.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int OUTDOOR_TEMPERATURE = 0x0001;

	/**
	 * Occupancy.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int OCCUPANCY = 0x0002;

	/**
	 * Absolute Minimum Heating setpoint allowed to be set by the user.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ABS_MIN_HEAT_SETPOINT_LIMIT = 0x0003;

	/**
	 * Absolute Maximum Heating setpoint allowed to be set by the user.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ABS_MAX_HEAT_SETPOINT_LIMIT = 0x0004;

	/**
	 * Absolute Minimum Cooling setpoint allowed to be set by the user.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ABS_MIN_COOL_SETPOINT_LIMIT = 0x0005;

	/**
	 * Absolute Maximum Cooling setpoint allowed to be set by the user.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ABS_MAX_COOL_SETPOINT_LIMIT = 0x0006;

	/**
	 * Sent by the thermostat over the 0 - 100% interval.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PI_COOLING_DEMAND = 0x0007;

	/**
	 * Sent by the thermostat over the 0 - 100% interval.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PI_HEATING_DEMAND = 0x0008;

	/**
	 * HVAC system configuration.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int HVAC_SYSTEM_TYPE_CONFIGURATION = 0x0009;

	/**
	 * Signed 8-bit value, in steps of 0.1C, offset from sensed.
	 * <p>
	 * Type: Signed 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int LOCAL_TEMPERATURE_CALIBRATION = 0x0010;

	/**
	 * Occupied cooling setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int OCCUPIED_COOLING_SETPOINT = 0x0011;

	/**
	 * Occupied heating setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int OCCUPIED_HEATING_SETPOINT = 0x0012;

	/**
	 * Unoccupied cooling setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int UNOCCUPIED_COOLING_SETPOINT = 0x0013;

	/**
	 * Unoccupied heating setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int UNOCCUPIED_HEATING_SETPOINT = 0x0014;

	/**
	 * Minimum limit of heating setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MIN_HEAT_SETPOINT_LIMIT = 0x0015;

	/**
	 * Maximum limit of heating setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MAX_HEAT_SETPOINT_LIMIT = 0x0016;

	/**
	 * Minimum limit of cooling setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MIN_COOL_SETPOINT_LIMIT = 0x0017;

	/**
	 * Maximum limit of cooling setpoint.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MAX_COOL_SETPOINT_LIMIT = 0x0018;

	/**
	 * Minimum allowed setpoint differential between heating and cooling.
	 * <p>
	 * Type: Signed 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MIN_SETPOINT_DEAD_BAND = 0x0019;

	/**
	 * Remote sensing.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int REMOTE_SENSING = 0x001a;

	/**
	 * Control sequence of operation.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int CONTROL_SEQUENCE_OF_OPERATION = 0x001b;

	/**
	 * System mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int SYSTEM_MODE = 0x001c;

	/**
	 * Alarm mask.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int ALARM_MASK = 0x001d;

	/**
	 * Thermostat running mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int THERMOSTAT_RUNNING_MODE = 0x001e;

	/**
	 * Start of week.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int START_OF_WEEK = 0x0020;

	/**
	 * Number of weekly transitions.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int NUMBER_OF_WEEKLY_TRANSMITIONS = 0x0021;

	/**
	 * Number of daily transitions.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int NUMBER_OF_DAILY_TRANSMITIONS = 0x0022;

	/**
	 * Temperature setpoint hold indicates if the normal schedule is held.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int TEMPERATURE_SETPOINT_HOLD = 0x0023;

	/**
	 * Temperature setpoint hold duration.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int TEMPERATURE_SETPOINT_HOLD_DURATION = 0x0024;

	/**
	 * Thermostat programming operation mode.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int THERMOSTAT_PROGRAMMING_OPERATION_MODE = 0x0025;

	/**
	 * Thermostat running state.
	 * <p>
	 * Type: Map16-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int THERMOSTAT_RUNNING_STATE = 0x0029;

	/**
	 * Setpoint change source.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int SETPOINT_CHANGE_SOURCE = 0x0030;

	/**
	 * Setpoint change amount.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int SETPOINT_CHANGE_AMOUNT = 0x0031;

	/**
	 * Setpoint change source timestamp.
	 * <p>
	 * Type: 32-bit UTC time
	 * <p>
	 * Accessor: Read Only
	 */
	int SETPOINT_CHANGE_SOURCE_TIMESTAMP = 0x0032;

	/**
	 * AC type.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_TYPE = 0x0040;

	/**
	 * AC capacity.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_CAPACITY = 0x0041;

	/**
	 * AC refrigerant type.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_REFRIGERANT_TYPE = 0x0042;

	/**
	 * AC compressor type.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_COMPRESSOR_TYPE = 0x0043;

	/**
	 * AC error code.
	 * <p>
	 * Type: Map32-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_ERROR_CODE = 0x0044;

	/**
	 * AC louver position.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_LOUVER_POSITION = 0x0045;

	/**
	 * AC coil temperature.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int AC_COIL_TEMPERATURE = 0x0046;

	/**
	 * AC capacity format.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int AC_CAPACITY_FORMAT = 0x0047;

	/*
	 * Command IDs
	 */

	/**
	 * Increase or decrease the cooling or heating setpoint(s) of the thermostat.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Mode</li>
	 * <li>Type: Signed 8-bit integer<br>
	 *     Amount</li>
	 * </ul>
	 */
	int SETPOINT_RAISE_LOWER = 0x00;

	/**
	 * Set the weekly heating or cooling schedules located in the thermostat.
	 * <p>
	 * Parameters: Additional information
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Number Of Transitions For Sequence: The number of transitions that will be sent for this sequence.
	 *     Each sequence should have a total of between zero (0) and 10 transitions.
	 *     This total includes as a transition both a weekly transition and (or) daily transitions that may be
	 *     contained within the weekly transition.</li>
	 * <li>Type: Map8-bit Bitmap<br>
	 *     Day Of Week For Sequence: Each bit in this attribute represent a day of the week that the sequence will run.
	 *     More than one bit may be set if the same sequence applies.</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Mode For Sequence: A bitmap that defines the heating/cooling modes that the thermostat should run this sequence for.</li>
	 * </ul>
	 */
	int SET_WEEKLY_SCHEDULE = 0x01;

	/**
	 * Get the weekly schedules located in the thermostat.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Days To Return: The server should return all scheduled settings for the days defined in this attribute.</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Mode To Return: The server should return all scheduled settings containing the modes as defined the attribute.</li>
	 * </ul>
	 */
	int GET_WEEKLY_SCHEDULE = 0x02;

	/**
	 * Clear all of the weekly schedules located in the thermostat.
	 * <p>
	 * Parameters: none
	 */
	int CLEAR_WEEKLY_SCHEDULE = 0x03;

	/**
	 * Retrieve a list of the currently stored setpoint requests that have been recorded.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 32-bit integer<br>
	 *     Earliest Time: This field shall be a UTC time field. Only log records with a time value later
	 *     than the this time can be included in the response command.</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Max Number of Records: This field is the maximum number of records that can be included in the
	 *     response command.</li>
	 * </ul>
	 */
	int GET_RELAY_STATUS_LOG = 0x04;

	/*
	 * Response IDs
	 */

	/**
	 * Response to Get Weekly Schedule.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Number Of Transitions For Sequence: The number of transitions for the day and mode in the sequence.</li>
	 * <li>Type: Map8-bit Bitmap<br>
	 *     Day Of Week For Sequence: A bitmap that defines the day(s) of the week that this sequence of transitions will occur.</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Mode For Sequence: A bitmap that defines the mode for the sequence.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time: The time that this transition will occur.</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Heat Setpoint: The setpoint in degrees Celcius x 100.</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Cool Setpoint: The setpoint in degrees Celcius x 100.</li>
	 * </ul>
	 */
	int GET_WEEKLY_SCHEDULE_RESPONSE = 0x00;

	/**
	 * Response to Get Relay Status Log.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Time of Request: The time when the relay status recorded was taken</li>
	 * <li>Type: Map16-bit Bitmap<br>
	 *     Relay status: Provides information on the status of the heating/cooling relay.</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Local Temperature: The local temperature value when the relay status record was recorded.</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Humidity: The humidity reading when the relay status record was recorded.</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Heat setpoint: The heating setpoint at the time of the recorded information.</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Cool setpoint: The cooling setpoint at the time of the recorded information.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Number of Preheat Hours Remaining: The number of hours for which the relay will be held open.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Number of Preheat Minutes Remaining: The number of minutes for which the relay will be held open.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Number of Cool Hours Remaining: The number of hours for which the relay will be held closed.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Number of Cool Minutes Remaining: The number of minutes for which the relay will be held closed.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Number of Minutes Since Last Duty Cycle: The number of minutes since the relay was cycled.</li>
	 * </ul>
	 */
	int GET_RELAY_STATUS_LOG_RESPONSE = 0x01;

	/*
	 * Attribute values
	 */

	/**
	 * System mode for running mode.
	 * Mode can be set to Auto (1) and Sleep (9) only if the ControlSequenceOfOperation is configured to support it.
	 */
	int SYSTEM_MODE_OFF = 0x00;
	/**
	 * These are the values written to and read from the SYSTEM_MODE attribute (0x001c). Auto (1)
	 * is only accepted when CONTROL_SEQUENCE_OF_OPERATION allows it, so a write can be rejected
	 * even though the value is in range.
	 */
	int SYSTEM_MODE_AUTO = 0x01;
	/**
	 * No constant is defined for 0x02, so the sequence jumps from Auto (1) to Cool (3). Keep Cool
	 * at 3, because TH_RUNNING_MODE_COOL reuses that number.
	 */
	int SYSTEM_MODE_COOL = 0x03;
	/**
	 * Heat is 4. TH_RUNNING_MODE_HEAT uses the same number, so a running mode can be compared
	 * directly with the system mode that produced it.
	 */
	int SYSTEM_MODE_HEAT = 0x04;
	/**
	 * Values 5 to 9 are contiguous and fit in the 8-bit enumeration of SYSTEM_MODE.
	 */
	int SYSTEM_MODE_EMERGENCY_HEATING = 0x05;
	/**
	 * Precooling (6) has no matching running-mode constant, because a running mode is only ever
	 * Off, Cool or Heat.
	 */
	int SYSTEM_MODE_PRECOOLING = 0x06;
	/**
	 * Fan only (7) has no running-mode counterpart. A thermostat in this mode reports a running
	 * mode of Off, Cool or Heat.
	 */
	int SYSTEM_MODE_FAN_ONLY = 0x07;
	/**
	 * Dry (8) has no running-mode counterpart either.
	 */
	int SYSTEM_MODE_DRY = 0x08;
	/**
	 * Sleep (9), like Auto (1), is only valid when CONTROL_SEQUENCE_OF_OPERATION is configured to
	 * support it.
	 */
	int SYSTEM_MODE_SLEEP = 0x09;

	/**
	 * Thermostat running mode.
	 * Running mode can only be set to Cool (3) or Heat(4), in line with
	 * the SystemMode, this can set by remote or local changes.
	 */
	int TH_RUNNING_MODE_OFF = 0x00;
	/**
	 * These values belong to THERMOSTAT_RUNNING_MODE (0x001e), which is read only. They keep the
	 * same numbers as SYSTEM_MODE_COOL (3) and SYSTEM_MODE_HEAT (4), so the two attributes can be
	 * compared numerically. Changing one set without the other breaks that match.
	 */
	int TH_RUNNING_MODE_COOL = 0x03;
	/**
	 * Heat is 4, the same number as SYSTEM_MODE_HEAT.
	 */
	int TH_RUNNING_MODE_HEAT = 0x04;

	/**
	 * Control sequence of operation.
	 */
	int CONTROL_MODE_COOLING_ONLY = 0x00;
	/**
	 * These are the values of CONTROL_SEQUENCE_OF_OPERATION (0x001b), not of CONTROL_MODE in the
	 * pump cluster, despite the prefix. They run 0 to 5 with no gaps.
	 */
	int CONTROL_MODE_COOLING_WITH_REHEAT = 0x01;
	/**
	 * The heating-only value (2) rules out cooling system modes, just as cooling only (0) rules
	 * out heating ones.
	 */
	int CONTROL_MODE_HEATING_ONLY = 0x02;
	/**
	 * Each "with reheat" value is the value before it plus one.
	 */
	int CONTROL_MODE_HEATING_WITH_REHEAT = 0x03;
	/**
	 * The 4-pipe values (4 and 5) are the only ones that allow both cooling and heating, which
	 * Auto mode requires.
	 */
	int CONTROL_MODE_COOLING_AND_HEATING_4_PIPES = 0x04;
	/**
	 * The highest defined value is 5. Any higher value read from a device has no constant here.
	 */
	int CONTROL_MODE_COOLING_AND_HEATING_4_PIPES_WITH_REHEAT = 0x05;
}
