/*
 * Carries one alarm report as four values: an alarm type, a status, an event type and an optional
 * byte array of event parameters. The fields are final and set only in the constructor, then read
 * back through the annotated getters. The many int constants name event codes grouped by alarm
 * kind, and every alarm-specific group restarts at 0x01, so an event code alone does not tell
 * which event is meant. toString, equals and hashCode each handle the parameter bytes by content
 * through java.util.Arrays rather than by array reference.
 */
package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;

/**
 * Container class for an alarm (version 2) status data item value.
 */
@Version( "1.0.0" )
public final class AlarmV2Status {

    /**
     * The constant groups below reuse the same numbers, so eventType alone cannot tell, say, smoke
     * detected from intrusion; this field is what sets the two apart.
     */
    private final int type;
    private final int status;
    /**
     * Compare against the CODE_EVENT_ constants of the group matching the alarm kind, since a
     * value such as 0x01 appears in every alarm-specific group.
     */
    private final int eventType;
    /**
     * May be null or empty; the Arrays helpers used below treat null as a value, printing "null",
     * matching only another null and hashing to 0.
     */
    private final byte[] eventParameters;


    // Common event codes
    public static final int CODE_EVENT_NO_EVENT_HAS_OCCURRED_PREVIOUS_EVENTS_CLEARED_V4 = 0x00;
    /**
     * 0x00 and 0xFE are shared by all groups and lie outside each group's own range, which starts
     * at 0x01 and never reaches 0xFE.
     */
    public static final int CODE_EVENT_UNKNOWN = 0xFE;

    // Smoke alarm event definitions
    public static final int CODE_EVENT_SMOKE_SMOKE_DETECTED = 0x01;
    /**
     * Smoke codes run 0x01 to 0x08 without gaps; the same numbers recur in later groups with other
     * meanings, so 0x08 is dust in device here but end of life under heat.
     */
    public static final int CODE_EVENT_SMOKE_SMOKE_DETECTED_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_SMOKE_SMOKE_ALARM_TEST_V3 = 0x03;
    public static final int CODE_EVENT_SMOKE_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04;
    public static final int CODE_EVENT_SMOKE_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05;
    public static final int CODE_EVENT_SMOKE_ALARM_SILENCED_V8 = 0x06;
    public static final int CODE_EVENT_SMOKE_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07;
    public static final int CODE_EVENT_SMOKE_REPLACEMENT_REQUIRED_DUST_IN_DEVICE_V8 = 0x08;

    // CO alarm event definitions
    public static final int CODE_EVENT_CO_CARBON_MONOXIDE_DETECTED = 0x01;
    /**
     * CO codes 0x01 to 0x07 follow the smoke layout one for one, so the same number names the
     * matching event in both groups, but there is no 0x08 entry here.
     */
    public static final int CODE_EVENT_CO_CARBON_MONOXIDE_DETECTED_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_CO_CARBON_MONOXIDE_TEST_V5 = 0x03;
    public static final int CODE_EVENT_CO_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04;
    public static final int CODE_EVENT_CO_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05;
    public static final int CODE_EVENT_CO_ALARM_SILENCED_V8 = 0x06;
    public static final int CODE_EVENT_CO_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07;

    // CO2 alarm event definitions
    public static final int CODE_EVENT_CO2_CARBON_DIOXIDE_DETECTED = 0x01;
    /**
     * CO2 uses exactly the CO numbering from 0x01 to 0x07.
     */
    public static final int CODE_EVENT_CO2_CARBON_DIOXIDE_DETECTED_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_CO2_CARBON_DIOXIDE_TEST_V5 = 0x03;
    public static final int CODE_EVENT_CO2_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04;
    public static final int CODE_EVENT_CO2_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05;
    public static final int CODE_EVENT_CO2_ALARM_SILENCED_V8 = 0x06;
    public static final int CODE_EVENT_CO2_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07;

    // Heat alarm event definitions
    public static final int CODE_EVENT_HEAT_OVERHEAT_DETECTED = 0x01;
    /**
     * Heat runs 0x01 to 0x0B and leaves the smoke layout after 0x02: 0x03 here is rapid
     * temperature rise, not a test, and the test moves to 0x07.
     */
    public static final int CODE_EVENT_HEAT_OVERHEAT_DETECTED_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_HEAT_RAPID_TEMPERATURE_RISE = 0x03;
    public static final int CODE_EVENT_HEAT_RAPID_TEMPERATURE_RISE_UNKNOWN_LOCATION = 0x04;
    public static final int CODE_EVENT_HEAT_UNDERHEAT_DETECTED = 0x05;
    public static final int CODE_EVENT_HEAT_UNDERHEAT_DETECTED_UNKNOWN_LOCATION = 0x06;
    public static final int CODE_EVENT_HEAT_HEAT_ALARM_TEST_V8 = 0x07;
    public static final int CODE_EVENT_HEAT_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x08;
    public static final int CODE_EVENT_HEAT_ALARM_SILENCED_V8 = 0x09;
    public static final int CODE_EVENT_HEAT_MAINTENANCE_DUST_IN_DEVICE_V8 = 0x0A;
    public static final int CODE_EVENT_HEAT_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x0B;

    // Water alarm event definitions
    public static final int CODE_EVENT_WATER_WATER_LEAK_DETECTED = 0x01;
    /**
     * Water codes run 0x01 to 0x07; from 0x01 to 0x04 each located event is followed by its
     * unknown-location twin.
     */
    public static final int CODE_EVENT_WATER_WATER_LEAK_DETECTED_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_WATER_WATER_LEVEL_DROPPED = 0x03;
    public static final int CODE_EVENT_WATER_WATER_LEVEL_DROPPED_UNKNOWN_LOCATION = 0x04;
    public static final int CODE_EVENT_WATER_REPLACE_WATER_FILTER_V4 = 0x05;
    public static final int CODE_EVENT_WATER_WATER_FLOW_ALARM_V7 = 0x06;
    public static final int CODE_EVENT_WATER_WATER_PRESSURE_ALARM_V7 = 0x07;

    // Access control alarm event definitions
    public static final int CODE_EVENT_ACCESS_CONTROL_MANUAL_LOCK_OPERATION = 0x01;
    /**
     * Access control codes are contiguous from 0x01 to 0x17, then resume at 0x40 with the barrier
     * codes.
     */
    public static final int CODE_EVENT_ACCESS_CONTROL_MANUAL_UNLOCK_OPERATION = 0x02;
    public static final int CODE_EVENT_ACCESS_CONTROL_RF_LOCK_OPERATION = 0x03;
    public static final int CODE_EVENT_ACCESS_CONTROL_RF_UNLOCK_OPERATION = 0x04;
    public static final int CODE_EVENT_ACCESS_CONTROL_KEYPAD_LOCK_OPERATION = 0x05;
    public static final int CODE_EVENT_ACCESS_CONTROL_KEYPAD_UNLOCK_OPERATION = 0x06;
    public static final int CODE_EVENT_ACCESS_CONTROL_MANUAL_NOT_FULLY_LOCKED_OPERATION_V3 = 0x07;
    public static final int CODE_EVENT_ACCESS_CONTROL_RF_NOT_FULLY_LOCKED_OPERATION_V3 = 0x08;
    public static final int CODE_EVENT_ACCESS_CONTROL_AUTO_LOCK_LOCKED_OPERATION_V3 = 0x09;
    public static final int CODE_EVENT_ACCESS_CONTROL_AUTO_LOCK_NOT_FULLY_OPERATION_V3 = 0x0A;
    public static final int CODE_EVENT_ACCESS_CONTROL_LOCK_JAMMED_V3 = 0x0B;
    public static final int CODE_EVENT_ACCESS_CONTROL_ALL_USER_CODES_DELETED_V3 = 0x0C;
    public static final int CODE_EVENT_ACCESS_CONTROL_SINGLE_USER_CODE_DELETED_V3 = 0x0D;
    public static final int CODE_EVENT_ACCESS_CONTROL_NEW_USER_CODE_ADDED_V3 = 0x0E;
    public static final int CODE_EVENT_ACCESS_CONTROL_NEW_USER_CODE_NOT_ADDED_DUE_TO_DUPLICATE_CODE_V3 = 0x0F;
    public static final int CODE_EVENT_ACCESS_CONTROL_KEYPAD_TEMPORARY_DISABLED_V3 = 0x10;
    public static final int CODE_EVENT_ACCESS_CONTROL_KEYPAD_BUSY_V3 = 0x11;
    public static final int CODE_EVENT_ACCESS_CONTROL_NEW_PROGRAM_CODE_ENTERED_UNIQUE_CODE_FOR_LOCK_CONFIGURATION_V3 = 0x12;
    public static final int CODE_EVENT_ACCESS_CONTROL_MANUALLY_ENTER_USER_ACCESS_CODE_EXCEEDS_CODE_LIMIT_V3 = 0x13;
    public static final int CODE_EVENT_ACCESS_CONTROL_UNLOCK_BY_RF_WITH_INVALID_USER_CODE_V3 = 0x14;
    public static final int CODE_EVENT_ACCESS_CONTROL_LOCKED_BY_RF_WITH_INVALID_USER_CODES_V3 = 0x15;
    public static final int CODE_EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_OPEN_V3 = 0x16;
    public static final int CODE_EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_CLOSED_V3 = 0x17;
    /**
     * Barrier codes span 0x40 to 0x4C; nothing here is defined for 0x18 to 0x3F, so lookups over
     * this group must not assume one continuous range.
     */
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_PERFORMING_INITIALIZATION_PROCESS_V4 = 0x40;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_OPERATION_OPEN_CLOSE_FORCE_HAS_BEEN_EXCEEDED_V4 = 0x41;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_MOTOR_HAS_EXCEEDED_MANUFACTURER_OPERATIONAL_TIME_LIMIT_V4 = 0x42;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_OPERATION_HAS_EXCEEDED_PHYSICAL_MECHANICAL_LIMITS_V4 = 0x43;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_UNABLE_TO_PERFORM_REQUESTED_OPERATION_DUE_TO_UL_REQUIREMENTS_V4 = 0x44;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_UNATTENDED_OPERATION_HAS_BEEN_DISABLED_PER_UL_REQUIREMENTS_V4 = 0x45;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_FAILED_TO_PERFORM_REQUESTED_OPERATION_DEVICE_MALFUNCTION_V4 = 0x46;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_VACATION_MODE_V4 = 0x47;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_SAFETY_BEAM_OBSTACLE_V4 = 0x48;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_SENSOR_NOT_DETECTED__SUPERVISORY_ERROR_V4 = 0x49;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_SENSOR_LOW_BATTERY_WARNING_V4 = 0x4A;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_DETECTED_SHORT_IN_WALL_STATION_WIRES_V4 = 0x4B;
    public static final int CODE_EVENT_ACCESS_CONTROL_BARRIER_ASSOCIATED_WITH_NON_ZWAVE_REMOTE_CONTROL_V4 = 0x4C;

    // Burglar alarm event definitions
    public static final int CODE_EVENT_BURGLAR_INTRUSION = 0x01;
    /**
     * Burglar codes run 0x01 to 0x09; located and unknown-location variants sit on adjacent codes,
     * as 0x05 and 0x06 for glass breakage.
     */
    public static final int CODE_EVENT_BURGLAR_INTRUSION_UNKNOWN_LOCATION = 0x02;
    public static final int CODE_EVENT_BURGLAR_TAMPERING_PRODUCT_COVERING_REMOVED = 0x03;
    public static final int CODE_EVENT_BURGLAR_TAMPERING_INVALID_CODE = 0x04;
    public static final int CODE_EVENT_BURGLAR_GLASS_BREAKAGE = 0x05;
    public static final int CODE_EVENT_BURGLAR_GLASS_BREAKAGE_UNKNOWN_LOCATION = 0x06;
    public static final int CODE_EVENT_BURGLAR_MOTION_DETECTION_V3 = 0x07;
    public static final int CODE_EVENT_BURGLAR_MOTION_DETECTION_UNKNOWN_LOCATION_V4 = 0x08;
    public static final int CODE_EVENT_BURGLAR_TAMPERING_PRODUCT_MOVED_V6 = 0x09;

    // Power management alarm event definitions
    public static final int CODE_EVENT_POWER_MANAGEMENT_POWER_HAS_BEEN_APPLIED = 0x01;
    /**
     * Power management codes run 0x01 to 0x0F without gaps.
     */
    public static final int CODE_EVENT_POWER_MANAGEMENT_AC_MAINS_DISCONNECTED = 0x02;
    public static final int CODE_EVENT_POWER_MANAGEMENT_AC_MAINS_RECONNECTED = 0x03;
    public static final int CODE_EVENT_POWER_MANAGEMENT_SURGE_DETECTION = 0x04;
    public static final int CODE_EVENT_POWER_MANAGEMENT_VOLTAGE_DROP_DRIFT = 0x05;
    public static final int CODE_EVENT_POWER_MANAGEMENT_OVER_CURRENT_DETECTED_V3 = 0x06;
    public static final int CODE_EVENT_POWER_MANAGEMENT_OVER_VOLTAGE_DETECTED_V3 = 0x07;
    public static final int CODE_EVENT_POWER_MANAGEMENT_OVER_LOAD_DETECTED_V3 = 0x08;
    public static final int CODE_EVENT_POWER_MANAGEMENT_LOAD_ERROR_V3 = 0x09;
    public static final int CODE_EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_SOON_V3 = 0x0A;
    public static final int CODE_EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_NOW_V3 = 0x0B;
    public static final int CODE_EVENT_POWER_MANAGEMENT_BATTERY_IS_CHARGING_V4 = 0x0C;
    public static final int CODE_EVENT_POWER_MANAGEMENT_BATTERY_IS_FULLY_CHARGED_V4 = 0x0D;
    public static final int CODE_EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_SOON_V4 = 0x0E;
    public static final int CODE_EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_NOW_V4 = 0x0F;

    // System alarm event definitions
    public static final int CODE_EVENT_SYSTEM_SYSTEM_HARDWARE_FAILURE = 0x01;
    /**
     * Codes 0x03 and 0x04 are the hardware and software failures of 0x01 and 0x02 with a
     * proprietary failure code added.
     */
    public static final int CODE_EVENT_SYSTEM_SYSTEM_SOFTWARE_FAILURE = 0x02;
    public static final int CODE_EVENT_SYSTEM_SYSTEM_HARDWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3 = 0x03;
    public static final int CODE_EVENT_SYSTEM_SYSTEM_SOFTWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3 = 0x04;
    public static final int CODE_EVENT_SYSTEM_HEARTBEAT_V5 = 0x05;
    public static final int CODE_EVENT_SYSTEM_TAMPERING_V5 = 0x06;
    public static final int CODE_EVENT_SYSTEM_EMERGENCY_SHUTOFF_V7 = 0x07;

    // Emergency alarm event definitions
    public static final int CODE_EVENT_EMERGENCY_CONTACT_POLICE = 0x01;
    /**
     * Emergency defines only 0x01 to 0x03.
     */
    public static final int CODE_EVENT_EMERGENCY_CONTACT_FIRE_SERVICE = 0x02;
    public static final int CODE_EVENT_EMERGENCY_CONTACT_MEDICAL_SERVICE = 0x03;

    // Clock alarm event definitions
    public static final int CODE_EVENT_CLOCK_WAKE_UP = 0x01;
    /**
     * Clock codes run 0x01 to 0x03.
     */
    public static final int CODE_EVENT_CLOCK_TIMER_ENDED_V3 = 0x02;
    public static final int CODE_EVENT_CLOCK_TIME_REMAINING_V4 = 0x03;

    // Appliance alarm event definitions
    public static final int CODE_EVENT_APPLIANCE_PROGRAM_STARTED_V4 = 0x01;
    /**
     * Appliance codes run 0x01 to 0x15; from 0x06 to 0x13 each activity is followed by its failure
     * on the next code, e.g. 0x0A washing and 0x0B washing failure.
     */
    public static final int CODE_EVENT_APPLIANCE_PROGRAM_IN_PROGRESS_V4 = 0x02;
    public static final int CODE_EVENT_APPLIANCE_PROGRAM_COMPLETED_V4 = 0x03;
    public static final int CODE_EVENT_APPLIANCE_REPLACE_MAIN_FILTER_V4 = 0x04;
    public static final int CODE_EVENT_APPLIANCE_FAILURE_TO_SET_TARGET_TEMPERATURE_V4 = 0x05;
    public static final int CODE_EVENT_APPLIANCE_SUPPLYING_WATER_V4 = 0x06;
    public static final int CODE_EVENT_APPLIANCE_WATER_SUPPLY_FAILURE_V4 = 0x07;
    public static final int CODE_EVENT_APPLIANCE_BOILING_V4 = 0x08;
    public static final int CODE_EVENT_APPLIANCE_BOILING_FAILURE_V4 = 0x09;
    public static final int CODE_EVENT_APPLIANCE_WASHING_V4 = 0x0A;
    public static final int CODE_EVENT_APPLIANCE_WASHING_FAILURE_V4 = 0x0B;
    public static final int CODE_EVENT_APPLIANCE_RINSING_V4 = 0x0C;
    public static final int CODE_EVENT_APPLIANCE_RINSING_FAILURE_V4 = 0x0D;
    public static final int CODE_EVENT_APPLIANCE_DRAINING_V4 = 0x0E;
    public static final int CODE_EVENT_APPLIANCE_DRAINING_FAILURE_V4 = 0x0F;
    public static final int CODE_EVENT_APPLIANCE_SPINNING_V4 = 0x10;
    public static final int CODE_EVENT_APPLIANCE_SPINNING_FAILURE_V4 = 0x11;
    public static final int CODE_EVENT_APPLIANCE_DRYING_V4 = 0x12;
    public static final int CODE_EVENT_APPLIANCE_DRYING_FAILURE_V4 = 0x13;
    public static final int CODE_EVENT_APPLIANCE_FAN_FAILURE_V4 = 0x14;
    public static final int CODE_EVENT_APPLIANCE_COMPRESSOR_FAILURE_V4 = 0x15;

    // Home health alarm event definitions
    public static final int CODE_EVENT_HOME_HEALTH_LEAVING_BED_V4 = 0x01;
    /**
     * Home health codes run 0x01 to 0x06.
     */
    public static final int CODE_EVENT_HOME_HEALTH_SITTING_ON_BED_V4 = 0x02;
    public static final int CODE_EVENT_HOME_HEALTH_LYING_ON_BED_V4 = 0x03;
    public static final int CODE_EVENT_HOME_HEALTH_POSTURE_CHANGED_V4 = 0x04;
    public static final int CODE_EVENT_HOME_HEALTH_SITTING_ON_EDGE_OF_BED_V4 = 0x05;
    public static final int CODE_EVENT_HOME_HEALTH_VOLATILE_ORGANIC_COMPOUND_LEVEL_V4 = 0x06;

    // Siren alarm event definitions
    public static final int CODE_EVENT_SIREN_SIREN_ACTIVE_V6 = 0x01;

    // Water Valve alarm event definitions
    public static final int CODE_EVENT_WATER_VALVE_VALVE_OPERATION_V7 = 0x01;
    /**
     * Each plain valve event is followed by its master valve counterpart on the next code, e.g.
     * 0x03 and 0x04 for a short circuit.
     */
    public static final int CODE_EVENT_WATER_VALVE_MASTER_VALVE_OPERATION_V7 = 0x02;
    public static final int CODE_EVENT_WATER_VALVE_VALVE_SHORT_CIRCUIT_V7 = 0x03;
    public static final int CODE_EVENT_WATER_VALVE_MASTER_VALVE_SHORT_CIRCUIT_V7 = 0x04;
    public static final int CODE_EVENT_WATER_VALVE_VALVE_CURRENT_ALARM_V7 = 0x05;
    public static final int CODE_EVENT_WATER_VALVE_MASTER_VALVE_CURRENT_ALARM_V7 = 0x06;

    // Weather alarm event definitions
    public static final int CODE_EVENT_WEATHER_ALARM_RAIN_ALARM_V7 = 0x01;
    /**
     * Weather defines two codes, rain at 0x01 and moisture at 0x02.
     */
    public static final int CODE_EVENT_WEATHER_ALARM_MOISTURE_ALARM_V7 = 0x02;

    // Irrigation alarm event definitions
    public static final int CODE_EVENT_IRRIGATION_SCHEDULE_STARTED_V7 = 0x01;
    /**
     * Irrigation codes run 0x01 to 0x05: start and finish pairs for schedules and valve table
     * runs, then not configured.
     */
    public static final int CODE_EVENT_IRRIGATION_SCHEDULE_FINISHED_V7 = 0x02;
    public static final int CODE_EVENT_IRRIGATION_VALVE_TABLE_RUN_STARTED_V7 = 0x03;
    public static final int CODE_EVENT_IRRIGATION_VALVE_TABLE_RUN_FINISHED_V7 = 0x04;
    public static final int CODE_EVENT_IRRIGATION_DEVICE_NOT_CONFIGURED_V7 = 0x05;

    // Gas alarm event definitions
    public static final int CODE_EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_V7 = 0x01;
    /**
     * Gas codes run 0x01 to 0x06; 0x01/0x02 and 0x03/0x04 are located and unknown-location pairs.
     */
    public static final int CODE_EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_UNKNOWN_LOCATION_V7 = 0x02;
    public static final int CODE_EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_V7 = 0x03;
    public static final int CODE_EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_UNKNOWN_LOCATION_V7 = 0x04;
    public static final int CODE_EVENT_GAS_ALARM_TEST_V7 = 0x05;
    public static final int CODE_EVENT_GAS_ALARM_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V7 = 0x06;

    /**
     * Constructor.
     *
     * @param type            the alarm type.
     * @param status          the alarm status.
     * @param eventType       the event type.
     * @param eventParameters the event parameters.
     */
    @Constructor( { "type", "status", "eventType", "eventParameters" } )
    public AlarmV2Status( int type, int status, int eventType, byte[] eventParameters ) {
        // No range checks are made; values outside the constant ranges are kept as given.
        this.type = type;
        this.status = status;
        this.eventType = eventType;
        // The array is stored by reference, not copied; equals and hashCode read its contents at
        // the time they are called.
        this.eventParameters = eventParameters;
    }

    @Description( "The alarm type." )
    public int getType() {
        return type;
    }

    @Description( "The alarm status." )
    public int getStatus() {
        return status;
    }

    @Description( "The event type." )
    public int getEventType() {
        return eventType;
    }

    @Description( "The event parameters." )
    public byte[] getEventParameters() {
        // Returns the same array instance held in the field, or null if null was passed in.
        return eventParameters;
    }

    @Override
    public String toString() {
        // For type 1, status 2, eventType 3 and parameters {5} this yields AlarmV2Status{type=1,
        // status=2, eventType=3, eventParameters=[5]}.
        return "AlarmV2Status{" +
                "type=" + type +
                ", status=" + status +
                ", eventType=" + eventType +
                ", eventParameters=" + Arrays.toString( eventParameters ) +
                '}';
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( !( o instanceof AlarmV2Status ) ) {
            return false;
        }

        AlarmV2Status that = ( AlarmV2Status ) o;

        // The three int fields are checked first, so the array is compared only when all of them
        // match.
        if ( type != that.type ) {
            return false;
        }
        if ( status != that.status ) {
            return false;
        }
        if ( eventType != that.eventType ) {
            return false;
        }
        // Arrays.equals compares length and each byte, so two distinct arrays holding the same
        // bytes are equal, as are two null arrays.
        return Arrays.equals( eventParameters, that.eventParameters );
    }

    @Override
    public int hashCode() {
        // Fields are combined in the same order equals checks them; for type 1, status 2,
        // eventType 3 and null parameters: 1, then 31+2=33, then 33*31+3=1026, then
        // 1026*31+0=31806, and parameters {5} would add 36 instead of 0, giving 31842.
        int result = type;
        result = 31 * result + status;
        result = 31 * result + eventType;
        result = 31 * result + Arrays.hashCode( eventParameters );
        return result;
    }

}
