/*
 * Declares the alarm/notification command class as a set of shared constants, value classes for
 * its reports, and methods to request and cache those reports. The constants give command codes,
 * version numbers, alarm status values, notification types and the event codes within each type.
 * The nested classes decode raw report bytes. AlarmReport.parseAlarmReport picks a byte layout by
 * version. SupportedEventsReport and SupportedAlarmTypesReport read a count-prefixed bitmask.
 * parseBitmask turns any such bitmask into the ascending positions of its set bits, and both
 * bitmask toString methods use it. The mask constants declared near the end of the interface are
 * the ones the parsers above apply.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * Alarm Command Class, can be used to request alarms, set alarms and check which alarm types and events are supported by the node.
 * <P>
 * Alarm constants
 * <li>ALARM_STATUS_*
 * <li>TYPE_*
 * <li>EVENT_*
 * <p>
 * Commands:
 * <li>GET, used to obtain the latest status report for a particular alarm type.
 * <li>SET_V2, used to set an alarm.
 * <li>REPORT, used to send the latest status of an alarm for a particular alarm type.
 * <li>SUPPORTED_TYPES_GET_V2, used to obtain the alarm types supported by the node.
 * <li>SUPPORTED_TYPES_REPORT_V2, used in response to the SUPPORTED_TYPES_GET_V2 command.
 * <li>EVENT_SUPPORTED_GET_V3, used to obtain the events supported for a notification type.
 * <li>EVENT_SUPPORTED_REPORT_V3, used in response to the EVENT_SUPPORTED_GET_V3 command.
 */

@ProviderType
@LogSource
public interface CCAlarm extends ZWaveCommandClass {

    /**
     * Every field of an interface is implicitly public static final, so every implementation
     * shares these values and callers can reach them as CCAlarm.NAME.
     */
    static final int COMMAND_CLASS_ALARM = 0x71;

    /**
     * The VER_ values are compared with the version argument of parseAlarmReport. VER_01 selects
     * the shortest layout, which has only the two bytes alarmType and alarmLevel.
     */
    static final int VER_01      = 0x01;


    /**
     * GET and REPORT are the command codes of version 1. The later command codes keep numbering
     * upward from REPORT, so 0x04 to 0x08 never collide with one another.
     */
    static final int GET                         = 0x04;
    static final int REPORT                      = 0x05;

    /**
     * VER_02 selects the layout that has a fixed seven-byte header and a full-byte count of event
     * parameters at index 6.
     */
    static final int VER_02      = 0x02;


    /**
     * These command codes are added at version 2. SUPPORTED_TYPES_REPORT_V2 is the report that
     * SupportedAlarmTypesReport(byte[]) decodes.
     */
    static final int SET_V2                      = 0x06;
    static final int SUPPORTED_TYPES_GET_V2      = 0x07;
    static final int SUPPORTED_TYPES_REPORT_V2   = 0x08;

    /**
     * VER_03 and every higher version share one branch in parseAlarmReport. Only the source node
     * ID is handled differently above VER_03.
     */
    static final int VER_03      = 0x03;


    /**
     * These version 3 command codes reuse 0x01 and 0x02, the same numbers as VER_01 and VER_02.
     * Compare a command code only with other command codes, never with a version.
     */
    static final int EVENT_SUPPORTED_GET_V3      = 0x01;
    static final int EVENT_SUPPORTED_REPORT_V3   = 0x02;

    /**
     * parseAlarmReport does not match VER_04 to VER_08 one by one. Each of them takes the version
     * >= VER_03 branch, which forces zensorNetSourceNodeID to 0.
     */
    static final int VER_04      = 0x04;
    static final int VER_05      = 0x05;
    static final int VER_06      = 0x06;
    static final int VER_07      = 0x07;
    static final int VER_08      = 0x08;

    // possible alarm status for alarm report
    static final int ALARM_STATUS_DEACTIVATED               = 0x00;
    /**
     * The status byte sits at index 3 of a version 2 or later report and is stored in
     * zwaveAlarmStatus.
     */
    static final int ALARM_STATUS_ACTIVATED                 = 0xff;
    /**
     * parseAlarmReport tests for this value. When the status equals 0xFE, it reads nothing after
     * index 3, so zwaveAlarmType, zwaveAlarmEvent, eventParams and the sequence fields keep their
     * defaults of 0, null and false.
     */
    static final int ALARM_STATUS_NO_PENDING_NOTIFICATIONS  = 0xfe;

    // notification types
    static final int TYPE_SMOKE                       = 0x01;
    /**
     * TYPE_ values are notification types. They are matched against AlarmReport.zwaveAlarmType and
     * SupportedEventsReport.notificationType. SupportedAlarmTypesReport.toString prints bit
     * position n of its bitmask as supported type n, so bit 7 there lines up with TYPE_BURGLAR.
     */
    static final int TYPE_CO                          = 0x02;
    static final int TYPE_CO2                         = 0x03;
    static final int TYPE_HEAT                        = 0x04;
    static final int TYPE_WATER                       = 0x05;
    static final int TYPE_ACCESS_CONTROL              = 0x06;
    static final int TYPE_BURGLAR                     = 0x07;
    static final int TYPE_POWER_MANAGEMENT            = 0x08;
    static final int TYPE_SYSTEM                      = 0x09;
    static final int TYPE_EMERGENCY                   = 0x0A;
    static final int TYPE_CLOCK                       = 0x0B;
    static final int TYPE_APPLIANCE                   = 0x0C;
    static final int TYPE_HOME_HEALTH                 = 0x0D;
    static final int TYPE_SIREN                       = 0x0E;
    static final int TYPE_WATER_VALVE                 = 0x0F;
    static final int TYPE_WEATHER_ALARM               = 0x10;
    static final int TYPE_IRRIGATION                  = 0x11;
    static final int TYPE_GAS_ALARM                   = 0x12;
    /**
     * 0xFF is the top of the byte range and lies apart from the consecutive 0x01 to 0x12 block
     * above it.
     */
    static final int TYPE_FIRST_DETECTED_ALARM_ON_SUPPORTED_LIST = 0xFF;

    /**
     * These two event codes carry no type prefix. Every per-type event block below starts at 0x01,
     * so 0x00 and 0xFE never clash with a type-specific event.
     */
    static final int EVENT_NO_EVENT_HAS_OCCURRED__PREVIOUS_EVENTS_CLEARED_V4                    = 0x00;
    static final int EVENT_UNKNOWN                                                              = 0xFE;

    // smoke events
    static final int EVENT_SMOKE_SMOKE_DETECTED                                                 = 0x01;
    /**
     * Event codes only have meaning together with a notification type. The value 0x01 is
     * EVENT_SMOKE_SMOKE_DETECTED under TYPE_SMOKE but EVENT_CO_CARBON_MONOXIDE_DETECTED under
     * TYPE_CO, so read zwaveAlarmEvent together with zwaveAlarmType.
     */
    static final int EVENT_SMOKE_SMOKE_DETECTED_UNKNOWN_LOCATION                                = 0x02;
    static final int EVENT_SMOKE_SMOKE_ALARM_TEST_V3                                            = 0x03;
    static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5                     = 0x04;
    static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_END_OF_LIFE_V8                            = 0x05;
    static final int EVENT_SMOKE_ALARM_SILENCED_V8                                              = 0x06;
    static final int EVENT_SMOKE_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8            = 0x07;
    static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_DUST_IN_DEVICE_V8                         = 0x08;

    // co events
    static final int EVENT_CO_CARBON_MONOXIDE_DETECTED                                          = 0x01;
    /**
     * The CO block repeats the smoke block's numbering up to 0x07. The CO2 block below repeats it
     * again.
     */
    static final int EVENT_CO_CARBON_MONOXIDE_DETECTED_UNKNOWN_LOCATION                         = 0x02;
    static final int EVENT_CO_CARBON_MONOXIDE_TEST_V5                                           = 0x03;
    static final int EVENT_CO_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5                        = 0x04;
    static final int EVENT_CO_REPLACEMENT_REQUIRED_END_OF_LIFE_V8                               = 0x05;
    static final int EVENT_CO_ALARM_SILENCED_V8                                                 = 0x06;
    static final int EVENT_CO_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8               = 0x07;

    // co2 sensor events
    static final int EVENT_CO2_CARBON_DIOXIDE_DETECTED                                          = 0x01;
    static final int EVENT_CO2_CARBON_DIOXIDE_DETECTED_UNKNOWN_LOCATION                         = 0x02;
    static final int EVENT_CO2_CARBON_DIOXIDE_TEST_V5                                           = 0x03;
    static final int EVENT_CO2_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5                       = 0x04;
    static final int EVENT_CO2_REPLACEMENT_REQUIRED_END_OF_LIFE_V8                              = 0x05;
    static final int EVENT_CO2_ALARM_SILENCED_V8                                                = 0x06;
    static final int EVENT_CO2_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8              = 0x07;

    // heat sensor events
    static final int EVENT_HEAT_OVERHEAT_DETECTED                                               = 0x01;
    /**
     * The heat codes run to 0x0b = 11. In a supported-events bitmask that lands in byte 1 at bit
     * 3, since 11 = 1*8 + 3.
     */
    static final int EVENT_HEAT_OVERHEAT_DETECTED_UNKNOWN_LOCATION                              = 0x02;
    static final int EVENT_HEAT_RAPID_TEMPERATURE_RISE                                          = 0x03;
    static final int EVENT_HEAT_RAPID_TEMPERATURE_RISE_UNKNOWN_LOCATION                         = 0x04;
    static final int EVENT_HEAT_UNDERHEAT_DETECTED                                              = 0x05;
    static final int EVENT_HEAT_UNDERHEAT_DETECTED_UNKNOWN_LOCATION                             = 0x06;
    static final int EVENT_HEAT_HEAT_ALARM_TEST_V8                                              = 0x07;
    static final int EVENT_HEAT_REPLACEMENT_REQUIRED_END_OF_LIFE_V8                             = 0x08;
    static final int EVENT_HEAT_ALARM_SILENCED_V8                                               = 0x09;
    static final int EVENT_HEAT_MAINTENANCE_DUST_IN_DEVICE_V8                                   = 0x0a;
    static final int EVENT_HEAT_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8             = 0x0b;

    // water sensor events
    static final int EVENT_WATER_WATER_LEAK_DETECTED                                            = 0x01;
    static final int EVENT_WATER_WATER_LEAK_DETECTED_UNKNOWN_LOCATION                           = 0x02;
    static final int EVENT_WATER_WATER_LEVEL_DROPPED                                            = 0x03;
    static final int EVENT_WATER_WATER_LEVEL_DROPPED_UNKNOWN_LOCATION                           = 0x04;
    static final int EVENT_WATER_REPLACE_WATER_FILTER_V4                                        = 0x05;
    static final int EVENT_WATER_WATER_FLOW_ALARM_V7                                            = 0x06;
    static final int EVENT_WATER_WATER_PRESSURE_ALARM_V7                                        = 0x07;

    // Access control events
    static final int EVENT_ACCESS_CONTROL_MANUAL_LOCK_OPERATION                                 = 0x01;
    /**
     * The access-control codes 0x01 to 0x17 are consecutive. Their highest value, 0x17 = 23, falls
     * in bitmask byte 2 at bit 7.
     */
    static final int EVENT_ACCESS_CONTROL_MANUAL_UNLOCK_OPERATION                               = 0x02;
    static final int EVENT_ACCESS_CONTROL_RF_LOCK_OPERATION                                     = 0x03;
    static final int EVENT_ACCESS_CONTROL_RF_UNLOCK_OPERATION                                   = 0x04;
    static final int EVENT_ACCESS_CONTROL_KEYPAD_LOCK_OPERATION                                 = 0x05;
    static final int EVENT_ACCESS_CONTROL_KEYPAD_UNLOCK_OPERATION                               = 0x06;
    static final int EVENT_ACCESS_CONTROL_MANUAL_NOT_FULLY_LOCKED_OPERATION_V3                  = 0x07;
    static final int EVENT_ACCESS_CONTROL_RF_NOT_FULLY_LOCKED_OPERATION_V3                      = 0x08;
    static final int EVENT_ACCESS_CONTROL_AUTO_LOCK_LOCKED_OPERATION_V3                         = 0x09;
    static final int EVENT_ACCESS_CONTROL_AUTO_LOCK_NOT_FULLY_OPERATION_V3                      = 0x0a;
    static final int EVENT_ACCESS_CONTROL_LOCK_JAMMED_V3                                        = 0x0b;
    static final int EVENT_ACCESS_CONTROL_ALL_USER_CODES_DELETED_V3                             = 0x0c;
    static final int EVENT_ACCESS_CONTROL_SINGLE_USER_CODE_DELETED_V3                           = 0x0d;
    static final int EVENT_ACCESS_CONTROL_NEW_USER_CODE_ADDED_V3                                = 0x0e;
    static final int EVENT_ACCESS_CONTROL_NEW_USER_CODE_NOT_ADDED_DUE_TO_DUPLICATE_CODE_V3      = 0x0f;
    static final int EVENT_ACCESS_CONTROL_KEYPAD_TEMPORARY_DISABLED_V3                          = 0x10;
    static final int EVENT_ACCESS_CONTROL_KEYPAD_BUSY_V3                                        = 0x11;
    static final int EVENT_ACCESS_CONTROL_NEW_PROGRAM_CODE_ENTERED_UNIQUE_CODE_FOR_LOCK_CONFIGURATION_V3 = 0x12;
    static final int EVENT_ACCESS_CONTROL_MANUALLY_ENTER_USER_ACCESS_CODE_EXCEEDS_CODE_LIMIT_V3 = 0x13;
    static final int EVENT_ACCESS_CONTROL_UNLOCK_BY_RF_WITH_INVALID_USER_CODE_V3                = 0x14;
    static final int EVENT_ACCESS_CONTROL_LOCKED_BY_RF_WITH_INVALID_USER_CODES_V3               = 0x15;
    static final int EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_OPEN_V3                                = 0x16;
    static final int EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_CLOSED_V3                              = 0x17;
    
    // barrier events
    static final int EVENT_ACCESS_CONTROL_BARRIER_PERFORMING_INITIALIZATION_PROCESS_V4= 0x40;
    static final int EVENT_ACCESS_CONTROL_BARRIER_OPERATION_OPEN_CLOSE_FORCE_HAS_BEEN_EXCEEDED_V4= 0x41;
    static final int EVENT_ACCESS_CONTROL_BARRIER_MOTOR_HAS_EXCEEDED_MANUFACTURER_OPERATIONAL_TIME_LIMIT_V4= 0x42;
    static final int EVENT_ACCESS_CONTROL_BARRIER_OPERATION_HAS_EXCEEDED_PHYSICAL_MECHANICAL_LIMITS_V4= 0x43;
    static final int EVENT_ACCESS_CONTROL_BARRIER_UNABLE_TO_PERFORM_REQUESTED_OPERATION_DUE_TO_UL_REQUIREMENTS_V4= 0x44;
    static final int EVENT_ACCESS_CONTROL_BARRIER_UNATTENDED_OPERATION_HAS_BEEN_DISABLED_PER_UL_REQUIREMENTS_V4= 0x45;
    static final int EVENT_ACCESS_CONTROL_BARRIER_FAILED_TO_PERFORM_REQUESTED_OPERATION_DEVICE_MALFUNCTION_V4= 0x46;
    static final int EVENT_ACCESS_CONTROL_BARRIER_VACATION_MODE_V4= 0x47;
    static final int EVENT_ACCESS_CONTROL_BARRIER_SAFETY_BEAM_OBSTACLE_V4= 0x48;
    static final int EVENT_ACCESS_CONTROL_BARRIER_SENSOR_NOT_DETECTED__SUPERVISORY_ERROR_V4= 0x49;
    static final int EVENT_ACCESS_CONTROL_BARRIER_SENSOR_LOW_BATTERY_WARNING_V4= 0x4A;
    static final int EVENT_ACCESS_CONTROL_BARRIER_DETECTED_SHORT_IN_WALL_STATION_WIRES_V4= 0x4B;
    /**
     * The highest barrier code, 0x4C = 76, sits in byte 9 at bit 4 of a supported-events bitmask
     * (76 = 9*8 + 4). An access-control bitmask must therefore be at least 10 bytes long to report
     * it, which fits under the 5-bit count limit of 31 bytes.
     */
    static final int EVENT_ACCESS_CONTROL_BARRIER_ASSOCIATED_WITH_NON_ZWAVE_REMOTE_CONTROL_V4= 0x4C;

    // burglar events
    static final int EVENT_BURGLAR_INTRUSION                                                    = 0x01;
    static final int EVENT_BURGLAR_INTRUSION_UNKNOWN_LOCATION                                   = 0x02;
    static final int EVENT_BURGLAR_TAMPERING_PRODUCT_COVERING_REMOVED                           = 0x03;
    static final int EVENT_BURGLAR_TAMPERING_INVALID_CODE                                       = 0x04;
    static final int EVENT_BURGLAR_GLASS_BREAKAGE                                               = 0x05;
    static final int EVENT_BURGLAR_GLASS_BREAKAGE_UNKNOWN_LOCATION                              = 0x06;
    static final int EVENT_BURGLAR_MOTION_DETECTION                                             = 0x07;
    static final int EVENT_BURGLAR_MOTION_DETECTION_UNKNOWN_LOCATION_V4                         = 0x08;
    static final int EVENT_BURGLAR_TAMPERING_PRODUCT_MOVED_V6                                   = 0x09;
             
     // power management events
    static final int EVENT_POWER_MANAGEMENT_POWER_HAS_BEEN_APPLIED                             = 0x01;
    static final int EVENT_POWER_MANAGEMENT_AC_MAINS_DISCONNECTED                               = 0x02;
    static final int EVENT_POWER_MANAGEMENT_AC_MAINS_RECONNECTED                                = 0x03;
    static final int EVENT_POWER_MANAGEMENT_SURGE_DETECTION                                     = 0x04;
    static final int EVENT_POWER_MANAGEMENT_VOLTAGE_DROP_DRIFT                                  = 0x05;
    static final int EVENT_POWER_MANAGEMENT_OVER_CURRENT_DETECTED_V3                            = 0x06;
    static final int EVENT_POWER_MANAGEMENT_OVER_VOLTAGE_DETECTED_V3                            = 0x07;
    static final int EVENT_POWER_MANAGEMENT_OVER_LOAD_DETECTED_V3                               = 0x08;
    static final int EVENT_POWER_MANAGEMENT_LOAD_ERROR_V3                                       = 0x09;
    static final int EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_SOON_V3                             = 0x0A;
    static final int EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_NOW_V3                              = 0x0B;
    static final int EVENT_POWER_MANAGEMENT_BATTERY_IS_CHARGING_V4                              = 0x0C;
    static final int EVENT_POWER_MANAGEMENT_BATTERY_IS_FULLY_CHARGED_V4                         = 0x0D;
    static final int EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_SOON_V4                              = 0x0E;
    static final int EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_NOW_V4                               = 0x0F;

    // system events
    static final int EVENT_SYSTEM_SYSTEM_HARDWARE_FAILURE                                                        = 0x01;
    static final int EVENT_SYSTEM_SYSTEM_SOFTWARE_FAILURE                                                        = 0x02;
    static final int EVENT_SYSTEM_SYSTEM_HARDWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3                   = 0x03;
    static final int EVENT_SYSTEM_SYSTEM_SOFTWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3                   = 0x04;
    static final int EVENT_SYSTEM_HEARTBEAT_V5                                                                   = 0x05;
    static final int EVENT_SYSTEM_TAMPERING_V5                                                                   = 0x06;
    static final int EVENT_SYSTEM_EMERGENCY_SHUTOFF_V7                                                           = 0x07;

    // emergency events
    static final int EVENT_EMERGENCY_CONTACT_POLICE                                                = 0x01;
    static final int EVENT_EMERGENCY_CONTACT_FIRE_SERVICE                                          = 0x02;
    static final int EVENT_EMERGENCY_CONTACT_MEDICAL_SERVICE                                                    = 0x03;

    // clock events
    static final int EVENT_CLOCK_WAKE_UP                                                                = 0x01;
    static final int EVENT_CLOCK_TIMER_ENDED_V3                                                                 = 0x02;
    static final int EVENT_CLOCK_TIME_REMAINING_V4                                                                = 0x03;

    // appliance events
    static final int EVENT_APPLIANCE_PROGRAM_STARTED_V4                                               = 0x01;
    static final int EVENT_APPLIANCE_PROGRAM_IN_PROGRESS_V4                                           = 0x02;
    static final int EVENT_APPLIANCE_PROGRAM_COMPLETED_V4                                             = 0x03;
    static final int EVENT_APPLIANCE_REPLACE_MAIN_FILTER_V4                                           = 0x04;
    static final int EVENT_APPLIANCE_FAILURE_TO_SET_TARGET_TEMPERATURE_V4                             = 0x05;
    static final int EVENT_APPLIANCE_SUPPLYING_WATER_V4                                               = 0x06;
    static final int EVENT_APPLIANCE_WATER_SUPPLY_FAILURE_V4                                          = 0x07;
    static final int EVENT_APPLIANCE_BOILING_V4                                                       = 0x08;
    static final int EVENT_APPLIANCE_BOILING_FAILURE_V4                                               = 0x09;
    static final int EVENT_APPLIANCE_WASHING_V4                                                       = 0x0A;
    static final int EVENT_APPLIANCE_WASHING_FAILURE_V4                                               = 0x0B;
    static final int EVENT_APPLIANCE_RINSING_V4                                                       = 0x0C;
    static final int EVENT_APPLIANCE_RINSING_FAILURE_V4                                               = 0x0D;
    static final int EVENT_APPLIANCE_DRAINING_V4                                                      = 0x0E;
    static final int EVENT_APPLIANCE_DRAINING_FAILURE_V4                                              = 0x0F;
    static final int EVENT_APPLIANCE_SPINNING_V4                                                      = 0x10;
    static final int EVENT_APPLIANCE_SPINNING_FAILURE_V4                                              = 0x11;
    static final int EVENT_APPLIANCE_DRYING_V4                                                        = 0x12;
    static final int EVENT_APPLIANCE_DRYING_FAILURE_V4                                                = 0x13;
    static final int EVENT_APPLIANCE_FAN_FAILURE_V4                                                   = 0x14;
    /**
     * The appliance codes run to 0x15 = 21, which lands in bitmask byte 2 at bit 5 (21 = 2*8 + 5).
     */
    static final int EVENT_APPLIANCE_COMPRESSOR_FAILURE_V4                                            = 0x15;

    // home health events
    static final int EVENT_HOME_HEALTH_LEAVING_BED_V4                                          = 0x01;
    static final int EVENT_HOME_HEALTH_SITTING_ON_BED_V4                                       = 0x02;
    static final int EVENT_HOME_HEALTH_LYING_ON_BED_V4                                         = 0x03;
    static final int EVENT_HOME_HEALTH_POSTURE_CHANGED_V4                                      = 0x04;
    static final int EVENT_HOME_HEALTH_SITTING_ON_EDGE_OF_BED_V4                               = 0x05;
    /**
     * The home health codes stop at 0x06 and fit in one bitmask byte.
     */
    static final int EVENT_HOME_HEALTH_VOLATILE_ORGANIC_COMPOUND_LEVEL_V4                      = 0x06;

    // siren events
    static final int EVENT_SIREN_SIREN_ACTIVE_V6                                               = 0x01;

    // water valve events
    static final int EVENT_WATER_VALVE_VALVE_OPERATION_V7                                      = 0x01;
    /**
     * The water valve codes pair each valve event with a master valve event as odd and even
     * neighbours, 0x01 and 0x02 up to 0x05 and 0x06.
     */
    static final int EVENT_WATER_VALVE_MASTER_VALVE_OPERATION_V7                               = 0x02;
    static final int EVENT_WATER_VALVE_VALVE_SHORT_CIRCUIT_V7                                  = 0x03;
    static final int EVENT_WATER_VALVE_MASTER_VALVE_SHORT_CIRCUIT_V7                           = 0x04;
    static final int EVENT_WATER_VALVE_VALVE_CURRENT_ALARM_V7                                  = 0x05;
    static final int EVENT_WATER_VALVE_MASTER_VALVE_CURRENT_ALARM_V7                           = 0x06;

    // weather alarm events
    static final int EVENT_WEATHER_ALARM_RAIN_ALARM_V7                                         = 0x01;
    /**
     * Only two weather alarm codes are defined.
     */
    static final int EVENT_WEATHER_ALARM_MOISTURE_ALARM_V7                                     = 0x02;

    // irrigation events
    static final int EVENT_IRRIGATION_SCHEDULE_STARTED_V7                                      = 0x01;
    /**
     * The irrigation codes run consecutively from 0x01 to 0x05.
     */
    static final int EVENT_IRRIGATION_SCHEDULE_FINISHED_V7                                     = 0x02;
    static final int EVENT_IRRIGATION_VALVE_TABLE_RUN_STARTED_V7                               = 0x03;
    static final int EVENT_IRRIGATION_VALVE_TABLE_RUN_FINISHED_V7                              = 0x04;
    static final int EVENT_IRRIGATION_DEVICE_NOT_CONFIGURED_V7                                 = 0x05;

    // gas alarm events
    static final int EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_V7                               = 0x01;
    /**
     * The gas alarm codes alternate between a located event and an unknown-location event for each
     * gas kind before the test and replacement codes.
     */
    static final int EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_UNKNOWN_LOCATION_V7              = 0x02;
    static final int EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_V7                                     = 0x03;
    static final int EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_UNKNOWN_LOCATION_V7                    = 0x04;
    static final int EVENT_GAS_ALARM_TEST_V7                                                   = 0x05;
    static final int EVENT_GAS_ALARM_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V7                = 0x06;


    /**
     * Requests the latest status of the specified alarm type.
     *
     * @param alarmType
     *
     * @throws java.io.IOException
     *
     * @see {@link com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm.AlarmReport AlarmReport}
     */
    AlarmReport getAlarmType(int alarmType) throws IOException;

    /**
     * Requests the latest status of the specified alarm type.
     *
     * @param node
     * @param alarmType
     *
     * @throws java.io.IOException
     *
     * @see {@link com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm.AlarmReport AlarmReport}
     */
    AlarmReport getAlarmType(int node, int alarmType) throws IOException;

    /**
     * Set alarm for the node.
     *
     * @param alarmType
     * @param alarmLevel
     *
     * @throws java.io.IOException
     */
    void setAlarmType(int alarmType, int alarmLevel) throws IOException;

    /**
     * A mutable holder whose public fields are filled by parseAlarmReport. Fields that the chosen
     * version layout does not supply keep the Java defaults of 0, false or null. As a member of an
     * interface, the class is implicitly public and static.
     */
    class AlarmReport {
        /**
         * alarmType and alarmLevel come from indices 0 and 1, which every accepted version reads.
         */
        public int alarmType;
        public int alarmLevel;
        /**
         * The source node ID comes from index 2 for versions 2 and 3. Above version 3 it is forced
         * to 0, and for version 1 it stays 0.
         */
        public int zensorNetSourceNodeID;
        /**
         * The status comes from index 3 for version 2 and later, and is compared with the
         * ALARM_STATUS_ values.
         */
        public int zwaveAlarmStatus;
        public int zwaveAlarmType;
        /**
         * This flag is only set in the version 3 and later branch. A version 2 report leaves it
         * false even though it reads index 6.
         */
        public boolean sequenceNumberAvailable;
        /**
         * When the flag is set, the sequence number is the last byte of params; otherwise it is 0.
         */
        public int sequenceNumber;
        public int zwaveAlarmEvent;
        /**
         * eventParams is null when the parameter count is zero, and otherwise a new array of
         * exactly the count. The bytes are copied as signed Java bytes.
         */
        public byte[] eventParams;

        /**
         * toString prints eventParams as unsigned numbers separated by spaces, or the word null.
         * It leaves out zensorNetSourceNodeID.
         */
        @java.lang.Override
        public String toString() {
            StringBuffer buff = new StringBuffer(100);
            buff.append("[ alarmType= ").append(this.alarmType);
            buff.append(", alarmLevel= ").append(this.alarmLevel);
            buff.append(", zwaveAlarmType= ").append(this.zwaveAlarmType);
            buff.append(", zwaveAlarmStatus= ").append(this.zwaveAlarmStatus);
            buff.append(", sequenceNumberAvailable= ").append(this.sequenceNumberAvailable);
            buff.append(", sequenceNumber= ").append(this.sequenceNumber);
            buff.append(", zwaveAlarmEvent= ").append(this.zwaveAlarmEvent);
            buff.append(", eventParams[]= ");
            if (this.eventParams != null) {
                for (int i = 0; i < this.eventParams.length; i++) {
                    // Masking with 0xFF turns a stored byte of -1 into 255 before it is appended.
                    buff.append(this.eventParams[i] & 0xFF).append(" ");
                }
            } else {
                buff.append("null");
            }

            buff.append("]");
            return buff.toString();
        }

        /**
         * params holds the report payload with alarmType at index 0. The method checks no length,
         * so an array shorter than the chosen layout needs throws ArrayIndexOutOfBoundsException.
         * A version below VER_01, such as 0 or a negative number, produces null.
         */
        public static AlarmReport parseAlarmReport(byte[] params, int version) {
            AlarmReport alarmRep = new AlarmReport();
            // Version 1 reads only indices 0 and 1, so a two-byte array is enough.
            if (version == VER_01) {
                alarmRep.alarmType = params[0] & 0xFF;
                alarmRep.alarmLevel = params[1] & 0xFF;
            } else if (version == VER_02) {
                alarmRep.alarmType = params[0] & 0xFF;
                alarmRep.alarmLevel = params[1] & 0xFF;
                alarmRep.zensorNetSourceNodeID = params[2] & 0xFF;
                alarmRep.zwaveAlarmStatus = params[3] & 0xFF;
                alarmRep.zwaveAlarmType = params[4] & 0xFF;
                alarmRep.zwaveAlarmEvent = params[5] & 0xFF;
                // In version 2 the whole of index 6 is the count, so up to 255 parameters are
                // read. params must then hold 7 + count bytes.
                int paramsCount = params[6] & 0xFF;
                alarmRep.eventParams = (paramsCount == 0) ? null : new byte[paramsCount];
                for (int i = 0; i < paramsCount; i++) {
                    alarmRep.eventParams[i] = params[7 + i];
                }
            } else if (version >= VER_03) {
                alarmRep.alarmType = params[0] & 0xFF;
                alarmRep.alarmLevel = params[1] & 0xFF;
                // Only version 3 keeps index 2. Versions 4 and up read the byte position but store
                // 0 in its place.
                alarmRep.zensorNetSourceNodeID = (version > VER_03) ? 0 : (params[2] & 0xFF); // not used after v3
                alarmRep.zwaveAlarmStatus = params[3] & 0xFF;
                // Index 3 is read before this test. A status of 0xFE ends parsing, so a four-byte
                // array is enough in that case.
                if (alarmRep.zwaveAlarmStatus != ALARM_STATUS_NO_PENDING_NOTIFICATIONS) {
                    alarmRep.zwaveAlarmType = params[4] & 0xFF;
                    alarmRep.zwaveAlarmEvent = params[5] & 0xFF;
                    // Index 6 packs the sequence flag into bit 7 and the parameter count into bits
                    // 0 to 4. Example: params {0,0,0,0xFF,0x06,0x01,0x82,0xAA,0xBB,0x05}. 0x82 has
                    // bit 7 set, so the flag is true, and 0x82 & 0x1F gives a count of 2.
                    // eventParams becomes {0xAA,0xBB} and sequenceNumber becomes 0x05.
                    alarmRep.sequenceNumberAvailable = (params[6] & NOTIFICATION_REPORT_SEQUENCE_BIT_MASK_V3) != 0;
                    int paramsCount = params[6] & NOTIFICATION_REPORT_EVENT_PARAMETERS_LENGTH_MASK_V3;
                    alarmRep.eventParams = (paramsCount == 0) ? null : new byte[paramsCount];
                    for (int i = 0; i < paramsCount; i++) {
                        alarmRep.eventParams[i] = params[7 + i];
                    }
                    // The sequence number is taken from params.length - 1, not from index 7 +
                    // count. Extra trailing bytes therefore move which byte is read.
                    alarmRep.sequenceNumber = alarmRep.sequenceNumberAvailable ? (params[params.length - 1] & 0xFF) : 0;
                }
            } else {
                // This branch is reached only for versions below VER_01, so callers must handle a
                // null result.
                alarmRep = null;
            }
            return alarmRep;
        }
    }

    /**
     * Holds one notification type together with the bitmask of events it supports. toString reads
     * bit n of the bitmask as event code n through parseBitmask.
     */
    class SupportedEventsReport {
        /**
         * notificationType is a notification type such as TYPE_ACCESS_CONTROL.
         * supportedEventsBitmask is indexed so that byte i, bit j means event i*8 + j.
         */
        public int notificationType;
        public byte[] supportedEventsBitmask;

        /**
         * Constructs an instance with notificationType = 0 and no supported events bitmask.
         */
        public SupportedEventsReport() {

        }

        /**
         * This constructor stores the caller's array itself without copying it, so later writes to
         * that array show through this report.
         */
        public SupportedEventsReport(int notificationType, byte[] supportedEventsBitmask) {
            this.notificationType = notificationType;
            this.supportedEventsBitmask = supportedEventsBitmask;
        }

        /**
         * Index 0 is the type, the low five bits of index 1 give the bitmask length, and the
         * bitmask starts at index 2. Example: {0x07,0x02,0x88,0x01} gives type 7 and a two-byte
         * bitmask, whose events are 3, 7 and 8. The 0x1F mask caps the bitmask at 31 bytes, which
         * covers event codes up to 247.
         */
        public SupportedEventsReport(byte[] params) {
            this.notificationType = params[0];
            this.supportedEventsBitmask = new byte[params[1] & SUPPORTED_TYPES_REPORT_NUMBER_OF_BITMASKS_MASK_V2];
            for (int i = 0; i < this.supportedEventsBitmask.length; i++) {
                this.supportedEventsBitmask[i] = params[2 + i];
            }
        }

        /**
         * A deep copy: the bitmask is copied into a new array. A null report leaves
         * notificationType at 0 and the bitmask null, the same state the no-argument constructor
         * gives.
         */
        public SupportedEventsReport(SupportedEventsReport report) {
            if (report != null) {
                this.notificationType = report.notificationType;
                if (report.supportedEventsBitmask != null) {
                    int len = report.supportedEventsBitmask.length;
                    this.supportedEventsBitmask = new byte[len];
                    System.arraycopy(report.supportedEventsBitmask, 0, this.supportedEventsBitmask, 0, len);
                } else {
                    this.supportedEventsBitmask = null;
                }
            }
        }
        
        /**
         * The event list is built through SupportedAlarmTypesReport.parseBitmask and formatted by
         * Util.toHexString. A null bitmask prints n/a.
         */
        @java.lang.Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("[notification type: ").append(this.notificationType);
            int[] suppEvents = SupportedAlarmTypesReport.parseBitmask(this.supportedEventsBitmask);
            sb.append(", supported events: ").append(suppEvents != null ? Util.toHexString(suppEvents) : "n/a");
            sb.append("]");
            return sb.toString();
        }
    }

  /**
   * These masks split index 6 of a version 3 or later report: the low five bits hold the parameter
   * count and bit 7 holds the sequence flag. parseAlarmReport does not read bits 5 and 6.
   */
  public static final int NOTIFICATION_REPORT_EVENT_PARAMETERS_LENGTH_MASK_V3 = 0x1F;
  public static final int NOTIFICATION_REPORT_SEQUENCE_BIT_MASK_V3            = 0x80;
  /**
   * Used by the SUPPORTED_TYPES_REPORT_V2 command.
   *
   */
  public static class SupportedAlarmTypesReport {
    /**
     * Decodes a one-byte header followed by the bitmask of certified types. The header's bit 7 is
     * the proprietary flag and its low five bits are the bitmask length.
     */
    public boolean hasProprietaryAlarmTypes;
    /**
     * Byte i, bit j of this bitmask stands for type i*8 + j. Here it is null when the object was
     * built with no arguments.
     */
    public byte[]  zwaveCertifiedAlarmTypesBitmask;

    /**
     * Constructs an instance with hasProprietaryAlarmTypes = false and zwaveCertifiedAlarmTypesBitmask = null.
     */
    public SupportedAlarmTypesReport() {
        
    }
    
    /**
     * Constructs an instance.
     *
     * @param hasPropritaryAlarmTypes if the node supports any proprietary alarm types.
     * @param zwaveCertifiedAlarmTypesBitmask the supported certified alarm types. If a type is supported the corresponding bit is 1, otherwise is 0.
     */
    public SupportedAlarmTypesReport(boolean hasPropritaryAlarmTypes, byte[] zwaveCertifiedAlarmTypesBitmask) {
        // The array is kept by reference, not copied, so the caller must not change it afterwards.
        this.hasProprietaryAlarmTypes     = hasPropritaryAlarmTypes;
        this.zwaveCertifiedAlarmTypesBitmask = zwaveCertifiedAlarmTypesBitmask;
    }

    /**
     * Example: params {0x83,0x80,0x00,0x01}. Bit 7 of 0x83 sets hasProprietaryAlarmTypes, and 0x83
     * & 0x1F gives a length of 3. The bitmask becomes {0x80,0x00,0x01}, whose set bits are 7 and
     * 16. params must hold 1 + length bytes.
     */
    public SupportedAlarmTypesReport(byte[] params) {
        this.hasProprietaryAlarmTypes   = (params[0] & SUPPORTED_TYPES_REPORT_ALARM_V1_MASK_V2) != 0;
        this.zwaveCertifiedAlarmTypesBitmask  = new byte[params[0] & SUPPORTED_TYPES_REPORT_NUMBER_OF_BITMASKS_MASK_V2];
        for (int i = 0; i < this.zwaveCertifiedAlarmTypesBitmask.length; i++) {
            this.zwaveCertifiedAlarmTypesBitmask[i] = params[1 + i];
        }
    }
    
    /**
     * A deep copy of the bitmask. A null report leaves false and null, the same state as the
     * no-argument constructor.
     */
    public SupportedAlarmTypesReport(SupportedAlarmTypesReport report) {
        if (report != null) {
            this.hasProprietaryAlarmTypes = report.hasProprietaryAlarmTypes;
            
            if (report.zwaveCertifiedAlarmTypesBitmask != null) {
                int len = report.zwaveCertifiedAlarmTypesBitmask.length;
                this.zwaveCertifiedAlarmTypesBitmask = new byte[len];
                System.arraycopy(report.zwaveCertifiedAlarmTypesBitmask, 0, this.zwaveCertifiedAlarmTypesBitmask, 0, len);
            } else {
                this.zwaveCertifiedAlarmTypesBitmask = null;
            }
        }
    }

    /**
     * Converts a bitmask into the list of the positions of its set bits.
     * @param bitmask the bitmask to parse
     * @return the positions of the bits set to 1, in ascending order, or <code>null</code> if the specified bitmask is <code>null</code>.
     */
    public static int[] parseBitmask(byte[] bitmask) {
        // A null bitmask returns null, which both toString methods turn into n/a. An empty array
        // returns a zero-length array. Example: {0x05,0x80} gives {0,2,15}.
        if (bitmask == null) {
            return null;
        }
        // Sized for the worst case, where all 8 bits of every byte are set, so indx can never
        // overrun it.
        int[] tmp = new int[bitmask.length * 8];
        int indx = 0;
        for (int i = 0; i < bitmask.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Java bytes are signed, so 0x80 is stored as -128. -128 & 128 is still nonzero,
                // which means bit 7 is found correctly.
                if((bitmask[i] & (1 << j)) != 0) {
                    // The position counts bits from the least significant bit of byte 0 upward.
                    // Byte 1, bit 7 gives 1*8 + 7 = 15.
                    tmp[indx++] = i * 8 + j;
                }
            }
        }
        // The result is trimmed to the number of positions found, so its length equals the count
        // of set bits.
        int[] res = new int[indx];
        System.arraycopy(tmp, 0, res, 0, indx);
        return res;
    }
    
    /**
     * The certified bitmask is printed as a list of type numbers through parseBitmask, or as n/a
     * when the bitmask is null.
     */
    @java.lang.Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[hasProprietaryAlarmTypes: ").append(this.hasProprietaryAlarmTypes);
        int[] suppTypes = parseBitmask(this.zwaveCertifiedAlarmTypesBitmask);
        sb.append(", supportedZWaveAlarmTypes: ").append(suppTypes != null ? Util.toHexString(suppTypes) : "n/a");
        sb.append("]");
        return sb.toString();
    }
  }

    //--------------------------------------------
    // BIT MASKS AND SHIFTS FOR PARSING THE PARAMS
    //--------------------------------------------
  
    // SUPPORTED_TYPES_REPORT_V2 masks for the first byte of the params
    public static final int SUPPORTED_TYPES_REPORT_NUMBER_OF_BITMASKS_MASK_V2 = 0x1F;
    /**
     * Bits 5 and 6 of the header are reserved. Masking with 0x60 and shifting right by 5 gives a
     * value from 0 to 3; for example, 0x60 yields 3.
     */
    public static final int SUPPORTED_TYPES_REPORT_RESERVED_MASK_V2           = 0x60;
    public static final int SUPPORTED_TYPES_REPORT_RESERVED_SHIFT_V2          = 5;
    /**
     * SupportedAlarmTypesReport(byte[]) reads this top bit of the header as
     * hasProprietaryAlarmTypes. The low five bits, read with the 0x1F mask, give the bitmask
     * length.
     */
    public static final int SUPPORTED_TYPES_REPORT_ALARM_V1_MASK_V2           = 0x80;
    
  
    // EVENT_SUPPORTED_REPORT_V3 mask for the number of bitmasks
    public static final int EVENT_SUPPORTED_REPORT_NUMBER_OF_BIT_MASKS_MASK_V3 = 0x1F;


    /**
     * Requests the supported events of the node.
     * @return the supported events reports
     * @throws IOException if a problem occurs while obtaining the reports.
     */
    SupportedEventsReport[] getSupportedEvents() throws IOException;

    /**
     * <p>
     * Obtain the cached supported events reports.
     * @return the cached supported events reports.
     */
    SupportedEventsReport[] getCachedSupportedEvents();

    /**
     * <p>
     * Obtain the cached supported events bitmask for the specified notification type.
     * @param notificationType
     * @return the cached supported events bitmask.
     */
    byte[] getCachedSupportedEvents(int notificationType);

    /**
     * Requests the supported events for the specified notification type.
     *
     * @param notificationType
     *
     * @throws IOException if a problem occurs while communicating to the node.
     */
    SupportedEventsReport getSupportedEvents(int notificationType) throws IOException;

    /**
     * Obtain the types of alarms supported by the node.
     *
     * @return the supported alarm types.
     * @throws IOException if a problem occurs while communicating to the node.
     */
    public SupportedAlarmTypesReport getSupportedAlarmTypes() throws IOException;

    /**
     * Obtain the cached supported alarm types of the node.
     *
     * @return the supported alarm types.
     */
    SupportedAlarmTypesReport getCachedSupportedAlarmTypes();

}
