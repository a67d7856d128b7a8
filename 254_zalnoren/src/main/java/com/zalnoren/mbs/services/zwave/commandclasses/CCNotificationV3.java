package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Notification Command Class (version 3).<br>
 *        This command class is an OPTIONAL command class that is based on the alarm_v2 command
 *        class and used to advertise events to the controlling node. It adds new event types to the
 *        command class, but is otherwise backward compatible with the alarm command class. It
 *        replaces the ALARM_ and NOTIFICATION_ events of the alarm command class, and replaces the
 *        notification_report command.<br>
 *        In order to preserve backward compatibility for controlling nodes, nodes supporting
 *        multiple command classes SHOULD split asynchronous notifications into alarm_report or
 *        notification_report as follows: if a node used to advertise ALARM_TYPE_1 to ALARM_TYPE_8,
 *        it SHOULD advertise them as the 4 parameters of alarm_report If a node: 1. supports both
 *        the alarm and the Notification command classes and 2. previously advertised the
 *        notification events as notification_report then it MUST preserve the mapping and
 *        alternate between the alarm_report and notification_report to advertise events.
 */
@SuppressWarnings("javadoc")
@LogSource(tags = "zwave.cc.notification", descriptions = "Z-Wave Notification Command Class")
@ProviderType
public interface CCNotificationV3 extends CCAlarm {
  /**
   * <b>COMMAND_CLASS_NOTIFICATION_V3 (contains constants)</b><br>
   * 0x71 / 113<br>
   * This command class provides reporting for default command set notifications, includes Access
   * Control Notification Type, carbon monoxide, carbon dioxide, heat, water, power and system.
   * <p>
   * Using values from this command class are {@link CCNotificationV3}
   * {@link #COMMAND_CLASS_NOTIFICATION_V3} constants.
   * </p>
   */
  public static final int COMMAND_CLASS_NOTIFICATION_V3 = 0x71;

  /* GET command */
  public static final int GET = 0x04;

  /* REPORT command */
  public static final int REPORT = 0x05;

  /* Event Supported Get command */
  public static final int EVENT_SUPPORTED_GET_V3 = 0x01;

  /* Event Supported Report command */
  public static final int EVENT_SUPPORTED_REPORT_V3 = 0x02;

  /**
   * Value of the notification status byte when the node has turned reporting of this notification
   * type off.
   */
  public static final int ALARM_STATUS_DEACTIVATED = 0x00;

  /**
   * Value of the notification status byte when the node reports events of this notification type.
   */
  public static final int ALARM_STATUS_ACTIVATED = 0xFF;

  /**
   * Version numbers of this command class, matching the "Ver. n" and "// Vn" tags on the constants
   * below. A constant tagged Vn is only meaningful for nodes that report version n or later.
   */
  public static final int VER_03 = 0x03;

  public static final int VER_04 = 0x04;

  public static final int VER_05 = 0x05;

  public static final int VER_06 = 0x06;

  public static final int VER_07 = 0x07;

  public static final int VER_08 = 0x08;

  /* TYPE NOTIFICATION */
  /**
   * Ver. 3: Appliance notification.<br>
   */
  public static final int TYPE_APPLIANCE = 0x0C; // V3

  /**
   * Ver. 3: Health safety and security notification.<br>
   */
  public static final int TYPE_HOME_HEALTH = 0x0D; // V3


  /**
   * Ver. 4: This Notification type is an energy saving notification type and relates to the events
   * having an impact on the operation and maintenance of siren.
   */
  public static final int TYPE_SIREN = 0x0E; // V4

  /**
   * Ver. 6: This Notification type is an energy saving notification type and relates to the events
   * having an impact on the operation and maintenance of water valve.
   */
  public static final int TYPE_WATER_VALVE = 0x0F; // V6

  /**
   * Notification type codes continue the sequence of the types above (0x0C to 0x0F), so each type
   * code is unique across the whole class.
   */
  public static final int TYPE_WEATHER_ALARM = 0x10;

  public static final int TYPE_IRRIGATION = 0x11;

  public static final int TYPE_GAS_ALARM = 0x12;

  /* Event NO Event */
  public static final int EVENT_NO_EVENT_HAS_OCCURRED__PREVIOUS_EVENTS_CLEARED_V4 = 0x00; // V4

  /* Event Unknown Event */
  public static final int EVENT_UNKNOWN = 0xFE;

  /* TYPE SMOKE */
  /**
   * Ver. 3: This Notification type is used for protection of life and relates to the events having
   * an impact on smoke.<br>
   */
  public static final int EVENT_SMOKE_SMOKE_ALARM_TEST_V3 = 0x03; // V3

  /**
   * Ver. 5:<br>
   */
  public static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04; // V5

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_SMOKE_ALARM_SILENCED_V8 = 0x06; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_SMOKE_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_SMOKE_REPLACEMENT_REQUIRED_DUST_IN_DEVICE_V8 = 0x08; // V8

  /* TYPE CO */
  /**
   * Ver. 5: This Notification type is used for protection of life and relates to the events having
   * an impact on carbon monoxide.<br>
   */
  public static final int EVENT_CO_CARBON_MONOXIDE_TEST_V5 = 0x03; // V5

  /**
   * Ver. 5:<br>
   */
  public static final int EVENT_CO_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04; // V5

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO_ALARM_SILENCED_V8 = 0x06; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07; // V8

  /* TYPE CO2 */
  /**
   * Ver. 5: This Notification type is used for protection of life and relates to the events having
   * an impact on carbon dioxide
   */
  public static final int EVENT_CO2_CARBON_DIOXIDE_TEST_V5 = 0x03; // V5

  /**
   * Ver. 5:<br>
   */
  public static final int EVENT_CO2_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V5 = 0x04; // V5

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO2_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x05; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO2_ALARM_SILENCED_V8 = 0x06; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_CO2_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x07; // V8

  /* TYPE HEAT (Fire) */
  /**
   * Ver. 8: This Notification type is used for protection of life and relates to the events having
   * an impact on heat.
   */
  public static final int EVENT_HEAT_HEAT_ALARM_TEST_V8 = 0x07; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_HEAT_REPLACEMENT_REQUIRED_END_OF_LIFE_V8 = 0x08; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_HEAT_ALARM_SILENCED_V8 = 0x09; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_HEAT_MAINTENANCE_DUST_IN_DEVICE_V8 = 0x0A; // V8

  /**
   * Ver. 8:<br>
   */
  public static final int EVENT_HEAT_MAINTENANCE_REQUIRED_PLANNED_PERIODIC_INSPECTION_V8 = 0x0B; // V8

  /* TYPE WATER (FLOOD) */
  /**
   * Ver. 4: This Notification type is used for Property protection and relates to the events
   * having an impact on water.<br>
   */
  public static final int EVENT_WATER_REPLACE_WATER_FILTER_V4 = 0x05; // V4

  /**
   * Ver. 7: This Notification type is used for Property protection and relates to the events
   * having an impact on water
   */
  public static final int EVENT_WATER_WATER_FLOW_ALARM_V7 = 0x06; // V7

  /**
   * Ver. 7: This Notification type is used for Property protection and relates to the events
   * having an impact on water
   */
  public static final int EVENT_WATER_WATER_PRESSURE_ALARM_V7 = 0x07; // V7

  /* TYPE ACCESS_CONTROL */
  /**
   * Ver. 3: This Notification type is used for Property protection and relates to the events
   * having an impact on access control<br>
   */
  public static final int EVENT_ACCESS_CONTROL_MANUAL_NOT_FULLY_LOCKED_OPERATION_V3 = 0x07; // V3

  /**
   * Access control event codes share one number space with the other access control events, and
   * each must differ from the rest. Event codes are only unique within their notification type, so
   * 0x08 here and 0x08 in other types mean different events.
   */
  public static final int EVENT_ACCESS_CONTROL_RF_NOT_FULLY_LOCKED_OPERATION_V3 = 0x08; // V3

  public static final int EVENT_ACCESS_CONTROL_AUTO_LOCK_LOCKED_OPERATION_V3 = 0x09; // V3

  public static final int EVENT_ACCESS_CONTROL_AUTO_LOCK_NOT_FULLY_OPERATION_V3 = 0x0A; // V3

  public static final int EVENT_ACCESS_CONTROL_LOCK_JAMMED_V3 = 0x0B; // V3

  public static final int EVENT_ACCESS_CONTROL_ALL_USER_CODES_DELETED_V3 = 0x0C; // V3

  public static final int EVENT_ACCESS_CONTROL_SINGLE_USER_CODE_DELETED_V3 = 0x0D; // V3

  public static final int EVENT_ACCESS_CONTROL_NEW_USER_CODE_ADDED_V3 = 0x0E; // V3

  public static final int EVENT_ACCESS_CONTROL_NEW_USER_CODE_NOT_ADDED_DUE_TO_DUPLICATE_CODE_V3 = 0x0F; // V3

  public static final int EVENT_ACCESS_CONTROL_KEYPAD_TEMPORARY_DISABLED_V3 = 0x10; // V3

  public static final int EVENT_ACCESS_CONTROL_KEYPAD_BUSY_V3 = 0x11; // V3

  public static final int EVENT_ACCESS_CONTROL_NEW_PROGRAM_CODE_ENTERED_UNIQUE_CODE_FOR_LOCK_CONFIGURATION_V3 = 0x12; // V3

  public static final int EVENT_ACCESS_CONTROL_MANUALLY_ENTER_USER_ACCESS_CODE_EXCEEDS_CODE_LIMIT_V3 = 0x13; // V3

  public static final int EVENT_ACCESS_CONTROL_UNLOCK_BY_RF_WITH_INVALID_USER_CODE_V3 = 0x14; // V3

  public static final int EVENT_ACCESS_CONTROL_LOCKED_BY_RF_WITH_INVALID_USER_CODES_V3 = 0x15; // V3

  public static final int EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_OPEN_V3 = 0x16; // V3

  public static final int EVENT_ACCESS_CONTROL_WINDOW_DOOR_IS_CLOSED_V3 = 0x17; // V3

  /**
   * Ver. 4: This Notification type is used for Property protection and relates to the events
   * having an impact on barrier operation.<br>
   */
  public static final int EVENT_ACCESS_CONTROL_BARRIER_PERFORMING_INITIALIZATION_PROCESS_V4 = 0x40; // V4

  /**
   * Barrier operator events start at 0x40, leaving a gap after the lock and keypad events that end
   * at 0x17.
   */
  public static final int EVENT_ACCESS_CONTROL_BARRIER_OPERATION_OPEN_CLOSE_FORCE_HAS_BEEN_EXCEEDED_V4 = 0x41; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_MOTOR_HAS_EXCEEDED_MANUFACTURER_OPERATIONAL_TIME_LIMIT_V4 = 0x42; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_OPERATION_HAS_EXCEEDED_PHYSICAL_MECHANICAL_LIMITS_V4 = 0x43; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_UNABLE_TO_PERFORM_REQUESTED_OPERATION_DUE_TO_UL_REQUIREMENTS_V4 = 0x44; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_UNATTENDED_OPERATION_HAS_BEEN_DISABLED_PER_UL_REQUIREMENTS_V4 = 0x45; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_FAILED_TO_PERFORM_REQUESTED_OPERATION_DEVICE_MALFUNCTION_V4 = 0x46; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_VACATION_MODE_V4 = 0x47; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_SAFETY_BEAM_OBSTACLE_V4 = 0x48; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_SENSOR_NOT_DETECTED__SUPERVISORY_ERROR_V4 = 0x49; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_SENSOR_LOW_BATTERY_WARNING_V4 = 0x4A; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_DETECTED_SHORT_IN_WALL_STATION_WIRES_V4 = 0x4B; // V4

  public static final int EVENT_ACCESS_CONTROL_BARRIER_ASSOCIATED_WITH_NON_ZWAVE_REMOTE_CONTROL_V4 = 0x4C; // V4

  /* TYPE BURGLAR */
  /**
   * Ver. 4: This Notification type is used for Property protection and relates to the events
   * having an impact on burglar<br>
   */
  public static final int EVENT_BURGLAR_MOTION_DETECTION_UNKNOWN_LOCATION_V4 = 0x08; // V4

  /**
   * Ver. 6: This Notification type is used for Property protection and relates to the events
   * having an impact on tampering
   */
  public static final int EVENT_BURGLAR_TAMPERING_PRODUCT_MOVED_V6 = 0x09; // V6

  /* TYPE POWER_MANAGEMENT */
  /**
   * Ver. 3: This Notification type is used for Property protection and relates to the events
   * having an impact on power_management
   */
  public static final int EVENT_POWER_MANAGEMENT_OVER_CURRENT_DETECTED_V3 = 0x06; // V3

  /**
   * Power management events continue from 0x06 in steps of one. A new event here must not reuse a
   * code that is already taken within this type.
   */
  public static final int EVENT_POWER_MANAGEMENT_OVER_VOLTAGE_DETECTED_V3 = 0x07; // V3

  public static final int EVENT_POWER_MANAGEMENT_OVER_LOAD_DETECTED_V3 = 0x08; // V3

  public static final int EVENT_POWER_MANAGEMENT_LOAD_ERROR_V3 = 0x09; // V3

  public static final int EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_SOON_V3 = 0x0A; // V3

  public static final int EVENT_POWER_MANAGEMENT_REPLACE_BATTERY_NOW_V3 = 0x0B; // V3

  /**
   * Ver. 4: This Notification type is used for Property protection and relates to the events
   * having an impact on power management<br>
   */
  public static final int EVENT_POWER_MANAGEMENT_BATTERY_IS_CHARGING_V4 = 0x0C; // V4

  /**
   * Battery charging events follow the battery replacement events, which end at 0x0B.
   */
  public static final int EVENT_POWER_MANAGEMENT_BATTERY_IS_FULLY_CHARGED_V4 = 0x0D; // V4

  public static final int EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_SOON_V4 = 0x0E; // V4

  public static final int EVENT_POWER_MANAGEMENT_CHARGE_BATTERY_NOW_V4 = 0x0F; // V4

  /* TYPE SYSTEM */
  /**
   * Ver. 3: This Notification type is used for Property protection and relates to the events
   * having an impact on system
   */
  public static final int EVENT_SYSTEM_SYSTEM_HARDWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3 = 0x03; // V3

  /**
   * Like the hardware failure event above, this event is named as carrying a manufacturer-specific
   * failure code.
   */
  public static final int EVENT_SYSTEM_SYSTEM_SOFTWARE_FAILURE_WITH_OEM_PROPRIETARY_FAILURE_CODE_V3 = 0x04; // V3

  /**
   * Ver. 5: This Notification type is used for Property protection and relates to the events
   * having an impact on system
   */
  public static final int EVENT_SYSTEM_HEARTBEAT_V5 = 0x05; // V5

  /**
   * Tampering is a system event here, separate from the burglar product-moved tampering event.
   */
  public static final int EVENT_SYSTEM_TAMPERING_V5 = 0x06; // V5

  /**
   * Ver. 7: This Notification type is used for Property protection and relates to the events
   * having an impact on system
   */
  public static final int EVENT_SYSTEM_EMERGENCY_SHUTOFF_V7 = 0x07; // V7

  /* TYPE CLOCK */
  /**
   * Ver. 3: This Notification type is an energy saving notification type and relates to the events
   * having an impact on the operation and maintenance of clock.
   */
  public static final int EVENT_CLOCK_TIMER_ENDED_V3 = 0x02; // V3

  /**
   * Ver. 4: This Notification type is an energy saving notification type and relates to the events
   * having an impact on the operation and maintenance of clock.
   */
  public static final int EVENT_CLOCK_TIME_REMAINING_V4 = 0x03; // V4

  /* TYPE APPLIANCE */

  public static final int EVENT_APPLIANCE_PROGRAM_STARTED_V4 = 0x01; // V4

  /**
   * Appliance events run from 0x01 to 0x15 without gaps. Most actions come as an action and
   * failure pair, where the failure code is the action code plus one.
   */
  public static final int EVENT_APPLIANCE_PROGRAM_IN_PROGRESS_V4 = 0x02; // V4

  public static final int EVENT_APPLIANCE_PROGRAM_COMPLETED_V4 = 0x03; // V4

  public static final int EVENT_APPLIANCE_REPLACE_MAIN_FILTER_V4 = 0x04; // V4

  public static final int EVENT_APPLIANCE_FAILURE_TO_SET_TARGET_TEMPERATURE_V4 = 0x05; // V4

  public static final int EVENT_APPLIANCE_SUPPLYING_WATER_V4 = 0x06; // V4

  public static final int EVENT_APPLIANCE_WATER_SUPPLY_FAILURE_V4 = 0x07; // V4

  public static final int EVENT_APPLIANCE_BOILING_V4 = 0x08; // V4

  public static final int EVENT_APPLIANCE_BOILING_FAILURE_V4 = 0x09; // V4

  public static final int EVENT_APPLIANCE_WASHING_V4 = 0x0A; // V4

  public static final int EVENT_APPLIANCE_WASHING_FAILURE_V4 = 0x0B; // V4

  public static final int EVENT_APPLIANCE_RINSING_V4 = 0x0C; // V4

  public static final int EVENT_APPLIANCE_RINSING_FAILURE_V4 = 0x0D; // V4

  public static final int EVENT_APPLIANCE_DRAINING_V4 = 0x0E; // V4

  public static final int EVENT_APPLIANCE_DRAINING_FAILURE_V4 = 0x0F; // V4

  public static final int EVENT_APPLIANCE_SPINNING_V4 = 0x10; // V4

  public static final int EVENT_APPLIANCE_SPINNING_FAILURE_V4 = 0x11; // V4

  public static final int EVENT_APPLIANCE_DRYING_V4 = 0x12; // V4

  public static final int EVENT_APPLIANCE_DRYING_FAILURE_V4 = 0x13; // V4

  public static final int EVENT_APPLIANCE_FAN_FAILURE_V4 = 0x14; // V4

  public static final int EVENT_APPLIANCE_COMPRESSOR_FAILURE_V4 = 0x15; // V4

  /* TYPE HOME_HEALTH */

  public static final int EVENT_HOME_HEALTH_LEAVING_BED_V4 = 0x01; // V4

  /**
   * Home health events share the number space of TYPE_HOME_HEALTH only, so 0x01 to 0x06 overlap
   * codes in other types without conflict.
   */
  public static final int EVENT_HOME_HEALTH_SITTING_ON_BED_V4 = 0x02; // V4

  public static final int EVENT_HOME_HEALTH_LYING_ON_BED_V4 = 0x03; // V4

  public static final int EVENT_HOME_HEALTH_POSTURE_CHANGED_V4 = 0x04; // V4

  public static final int EVENT_HOME_HEALTH_SITTING_ON_EDGE_OF_BED_V4 = 0x05; // V4

  public static final int EVENT_HOME_HEALTH_VOLATILE_ORGANIC_COMPOUND_LEVEL_V4 = 0x06; // V4

  /* TYPE SIREN */

  /**
   * Ver. 6: This Event is reported if a siren is activated.
   */
  public static final int EVENT_SIREN_SIREN_ACTIVE_V6 = 0x01; // V6

  /* TYPE WATER_VALVE */

  /**
   * Ver. 7: Events relating to the operation and faults of water valves.
   */
  public static final int EVENT_WATER_VALVE_VALVE_OPERATION_V7 = 0x01; // V7

  /**
   * Water valve events alternate between a plain valve and the master valve, with each master
   * valve code one above the plain valve code.
   */
  public static final int EVENT_WATER_VALVE_MASTER_VALVE_OPERATION_V7 = 0x02; // V7

  public static final int EVENT_WATER_VALVE_VALVE_SHORT_CIRCUIT_V7 = 0x03; // V7

  public static final int EVENT_WATER_VALVE_MASTER_VALVE_SHORT_CIRCUIT_V7 = 0x04; // V7

  public static final int EVENT_WATER_VALVE_VALVE_CURRENT_ALARM_V7 = 0x05; // V7

  public static final int EVENT_WATER_VALVE_MASTER_VALVE_CURRENT_ALARM_V7 = 0x06; // V7

  /* TYPE WEATHER_ALARM */

  public static final int EVENT_WEATHER_ALARM_RAIN_ALARM_V7 = 0x01; // V7

  /**
   * Weather alarm events are read under TYPE_WEATHER_ALARM (0x10).
   */
  public static final int EVENT_WEATHER_ALARM_MOISTURE_ALARM_V7 = 0x02; // V7

  /* TYPE IRRIGATION */

  public static final int EVENT_IRRIGATION_SCHEDULE_STARTED_V7 = 0x01; // V7

  /**
   * Irrigation events are read under TYPE_IRRIGATION (0x11). Each started and finished pair
   * differs by one.
   */
  public static final int EVENT_IRRIGATION_SCHEDULE_FINISHED_V7 = 0x02; // V7

  public static final int EVENT_IRRIGATION_VALVE_TABLE_RUN_STARTED_V7 = 0x03; // V7

  public static final int EVENT_IRRIGATION_VALVE_TABLE_RUN_FINISHED_V7 = 0x04; // V7

  public static final int EVENT_IRRIGATION_DEVICE_NOT_CONFIGURED_V7 = 0x05; // V7

  /* TYPE GAS_ALARM */

  public static final int EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_V7 = 0x01; // V7

  /**
   * Each gas detected event has a matching "unknown location" variant at the next code.
   */
  public static final int EVENT_GAS_ALARM_COMBUSTIBLE_GAS_DETECTED_UNKNOWN_LOCATION_V7 = 0x02; // V7

  public static final int EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_V7 = 0x03; // V7

  public static final int EVENT_GAS_ALARM_TOXIC_GAS_DETECTED_UNKNOWN_LOCATION_V7 = 0x04; // V7

  public static final int EVENT_GAS_ALARM_TEST_V7 = 0x05; // V7

  /**
   * Gas alarm events are read under TYPE_GAS_ALARM (0x12).
   */
  public static final int EVENT_GAS_ALARM_REPLACEMENT_REQUIRED_UNSPECIFIED_REASON_V7 = 0x06; // V7

  /* Notification Report command */
  /**
   * Indicates the length of the Event parameters field to be included in the message.
   */
  public static final int NOTIFICATION_REPORT_EVENT_PARAMETERS_LENGTH_MASK_V3 = 0x1F;

  /*
   * If this bit is set to 1, the Sequence number field MUST be present and indicates a sequenced
   * notification type, where if this is set to 0, the field is not present and this command
   * indicates a single, non-repeating notification type.
   */
  public static final int NOTIFICATION_REPORT_SEQUENCE_BIT_MASK_V3 = 0x80;

  /* Event Supported Report command bit-masks */

  public static final int EVENT_SUPPORTED_REPORT_NUMBER_OF_BIT_MASKS_MASK_V3 = 0x1F;


  /**
   * Requests the notification report for the given notification type and event.
   *
   * @param typeOfAlarm required. Alarm_type (Notification command class).
   * @param eventOfAlarm required. Alarm_level (Notification command class).
   * @param destNodeId required. Destination Node ID, to which this command is directed.
   * @throws IOException if IO problem occurred during the transmission of the cc command
   * @return alarm report or NULL if there is no received report for the desired alarm type
   *         and level raised until request has been initiated
   */
  public AlarmReport getNotification(int typeOfAlarm, int eventOfAlarm, int destNodeId)
      throws IOException;

}
