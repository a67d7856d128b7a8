/*
 * Holds the numeric identifiers needed to address the Simple Metering server cluster of the ZigBee
 * Cluster Library: the cluster id, attribute ids grouped into sets, and ids for the commands it
 * receives and the responses it sends. Attribute sets are told apart by their high byte, from 0x00
 * for reading information up to 0x08 for alarms, and the low byte counts within a set. Command and
 * response ids restart at 0x0000 and overlap each other and the attribute ids. A caller must
 * therefore already know whether a value names an attribute, a received command or a generated
 * response before looking it up. The interface declares only constants, so code reads them by name
 * rather than implementing it.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines constants for Simple Metering cluster (ZCL Server).
 */
@ProviderType
public interface SimpleMetering {
	
	/***************************************************************************/
	/***************************************************************************/
	/************************ Simple Metering Cluster **************************/
	/****************************** (ZCL Server) *******************************/
	/**************************** Cluster Identifier ***************************/

  public static final int ID = 0x0702;

	/***************************************************************************/
	/***************************************************************************/
	/***************************** Attributes **********************************/
	/******************** Reading Information Set Attributes *******************/

  public static final int CURRENT_SUMMATION_DELIVERED = 0x0000;
  /**
   * The reading-set ids run 0x0000 to 0x001C, one step apart, including SUPPLY_STATUS below.
   */
  public static final int CURRENT_SUMMATION_RECEIVED = 0x0001;
  /**
   * Delivered and received values come in pairs with the delivered id even and the received id
   * odd, as at 0x0000/0x0001 and here at 0x0002/0x0003; the tier pairs below keep the same
   * pattern.
   */
  public static final int CURRENT_MAX_DEMAND_DELIVERED = 0x0002;
  public static final int CURRENT_MAX_DEMAND_RECEIVED = 0x0003;
  public static final int DFT_SUMMATION = 0x0004;
  /**
   * Although 0x0005 is also a small number, no command or response below reaches it, because their
   * ids stop at 0x0003.
   */
  public static final int DAILY_FREEZE_TIME = 0x0005;
  public static final int POWER_FACTOR = 0x0006;
  public static final int READING_SNAPSHOT_TIME = 0x0007;
  public static final int CURRENT_MAX_DEMAND_DELIVERED_TIME = 0x0008;
  public static final int CURRENT_MAX_DEMAND_RECEIVED_TIME = 0x0009;
  /**
   * Written as four hex digits like every attribute id here, so the set's high byte stays visible;
   * 0x000A and 0x000B are decimal 10 and 11.
   */
  public static final int DEFAULT_UPDATE_PERIOD = 0x000A;
  public static final int FAST_POLL_UPDATE_PERIOD = 0x000B;
  public static final int CURRENT_BLOCK_PERIOD_CONSUMPTION_DELIVERED = 0x000C;
  public static final int DAILY_CONSUMPTION_TARGET = 0x000D;
  public static final int CURRENT_BLOCK = 0x000E;
  public static final int PROFILE_INTERVAL_PERIOD = 0x000F;
  public static final int INTERVAL_READ_REPORTING_ATTRIBUTE = 0x0010;
  public static final int PRESET_READING_TIME = 0x0011;
  public static final int VOLUME_PER_REPORT = 0x0012;
  public static final int FLOW_RESTRICTION = 0x0013;
  /**
   * This value sits inside the 0x0000 to 0x001C run of its neighbours, so a lookup that assumes
   * consecutive ids finds it.
   */
  public static final int SUPPLY_STATUS = 0x0014;
  /**
   * From 0x0015 to 0x001B the ids come in inlet and outlet pairs with inlet first: summation at
   * 0x0015/0x0016, temperature at 0x0017/0x0018 and demand at 0x001A/0x001B, with 0x0019 between
   * the last two pairs.
   */
  public static final int CURRENT_INLET_ENERGY_CARRIER_SUMMATION = 0x0015;
  public static final int CURRENT_OUTLET_ENERGY_CARRIER_SUMMATION = 0x0016;
  public static final int INLET_TEMPERATURE = 0x0017;
  public static final int OUTLET_TEMPERATURE = 0x0018;
  public static final int COLOR_TEMPERATURE = 0x0019;
  public static final int CURRENT_INLET_ENERGY_CARRIER_DEMAND = 0x001A;
  public static final int CURRENT_OUTLET_ENERGY_CARRIER_DEMAND = 0x001B;
  /**
   * Last id of the reading set; the next set starts at 0x0100, so no constant here uses 0x001D
   * through 0x00FF.
   */
  public static final int PREVIOUS_BLOCKED_PERIOD_CONSUMPTION_DELIVERED = 0x001C;

	/*****************************************************************************/
	/**************************** TOU Information Set Attributes *****************/

  public static final int CURRENT_TIER_1_SUMMATION_DELIVERED = 0x0100;
  /**
   * Tier ids follow delivered = 0x0100 + 2 × (tier − 1) and received = that value + 1. For tier 9
   * this gives 0x0100 + 16 = 0x0110 delivered and 0x0111 received, which matches the constants
   * below.
   */
  public static final int CURRENT_TIER_1_SUMMATION_RECEIVED = 0x0101;
  public static final int CURRENT_TIER_2_SUMMATION_DELIVERED = 0x0102;
  public static final int CURRENT_TIER_2_SUMMATION_RECEIVED = 0x0103;
  public static final int CURRENT_TIER_3_SUMMATION_DELIVERED = 0x0104;
  public static final int CURRENT_TIER_3_SUMMATION_RECEIVED = 0x0105;
  public static final int CURRENT_TIER_4_SUMMATION_DELIVERED = 0x0106;
  public static final int CURRENT_TIER_4_SUMMATION_RECEIVED = 0x0107;
  public static final int CURRENT_TIER_5_SUMMATION_DELIVERED = 0x0108;
  public static final int CURRENT_TIER_5_SUMMATION_RECEIVED = 0x0109;
  public static final int CURRENT_TIER_6_SUMMATION_DELIVERED = 0x010A;
  public static final int CURRENT_TIER_6_SUMMATION_RECEIVED = 0x010B;
  public static final int CURRENT_TIER_7_SUMMATION_DELIVERED = 0x010C;
  public static final int CURRENT_TIER_7_SUMMATION_RECEIVED = 0x010D;
  public static final int CURRENT_TIER_8_SUMMATION_DELIVERED = 0x010E;
  public static final int CURRENT_TIER_8_SUMMATION_RECEIVED = 0x010F;
  public static final int CURRENT_TIER_9_SUMMATION_DELIVERED = 0x0110;
  public static final int CURRENT_TIER_9_SUMMATION_RECEIVED = 0x0111;
  public static final int CURRENT_TIER_10_SUMMATION_DELIVERED = 0x0112;
  public static final int CURRENT_TIER_10_SUMMATION_RECEIVED = 0x0113;
  public static final int CURRENT_TIER_11_SUMMATION_DELIVERED = 0x0114;
  public static final int CURRENT_TIER_11_SUMMATION_RECEIVED = 0x0115;
  public static final int CURRENT_TIER_12_SUMMATION_DELIVERED = 0x0116;
  public static final int CURRENT_TIER_12_SUMMATION_RECEIVED = 0x0117;
  public static final int CURRENT_TIER_13_SUMMATION_DELIVERED = 0x0118;
  public static final int CURRENT_TIER_13_SUMMATION_RECEIVED = 0x0119;
  public static final int CURRENT_TIER_14_SUMMATION_DELIVERED = 0x011A;
  public static final int CURRENT_TIER_14_SUMMATION_RECEIVED = 0x011B;
  public static final int CURRENT_TIER_15_SUMMATION_DELIVERED = 0x011C;
  /**
   * Tier 15 received is 0x0100 + 2 × 14 + 1 = 0x011D, the last TOU id; no tier above 15 has a
   * constant.
   */
  public static final int CURRENT_TIER_15_SUMMATION_RECEIVED = 0x011D;

  /*****************************************************************************/
  /***************************** Meter Status Attributes ***********************/

  public static final int STATUS = 0x0200;
  /**
   * The status set holds four consecutive ids, 0x0200 through 0x0203.
   */
  public static final int REMAINING_BATTERY_LIFE = 0x0201;
  public static final int HOURS_IN_OPERATIONS = 0x0202;
  public static final int HOURS_IN_FAULT = 0x0203;

  /*****************************************************************************/
  /****************************** Formatting attributes ************************/

  public static final int UNIT_OF_MEASURE = 0x0300;
  /**
   * Formatting ids run consecutively from 0x0300 to 0x030D, fourteen values in all; the energy
   * carrier and temperature entries follow METER_SERIAL_NUMBER.
   */
  public static final int MULTIPLIER = 0x0301;
  public static final int DIVISOR = 0x0302;
  /**
   * Summation, demand and historical consumption formatting sit together at 0x0303 to 0x0305; the
   * energy carrier forms at 0x030A and 0x030B repeat this for summation and demand only.
   */
  public static final int SUMMATION_FORMATTING = 0x0303;
  public static final int DEMAND_FORMATTING = 0x0304;
  public static final int HISTORICAL_CONSUMPTION_FORMATTING = 0x0305;
  public static final int METERING_DEVICE_TYPE = 0x0306;
  public static final int SITE_ID = 0x0307;
  public static final int METER_SERIAL_NUMBER = 0x0308;
  public static final int ENERGY_CARRIER_UNIT_OF_MEASURE = 0x0309;
  public static final int ENERGY_CARRIER_SUMMATION_FORMATTING = 0x030A;
  public static final int ENERGY_CARRIER_DEMAND_FORMATTING = 0x030B;
  public static final int TEMPERATURE_UNIT_OF_MEASURE = 0x030C;
  public static final int TEMPERATURE_FORMATTING = 0x030D;

  /*****************************************************************************/
  /***************************** Historical Consumption Attributes *************/

  public static final int INSTANTANEOUS_DEMAND = 0x0400;
  /**
   * Historical ids run consecutively from 0x0400 to 0x0416, twenty-three values. From 0x0401 to
   * 0x0408 delivered and received entries alternate, with delivered always on the odd id.
   */
  public static final int CURRENT_DAY_CONSUMPTION_DELIVERED = 0x0401;
  public static final int CURRENT_DAY_CONSUMPTION_RECEIVED = 0x0402;
  public static final int PREVIOUS_DAY_CONSUMPTION_DELIVERED = 0x0403;
  public static final int PREVIOUS_DAY_CONSUMPTION_RECEIVED = 0x0404;
  public static final int CURRENT_PARTIAL_PROFILE_INTERVAL_START_TIME_DELIVERED = 0x0405;
  public static final int CURRENT_PARTIAL_PROFILE_INTERVAL_START_TIME_RECEIVED = 0x0406;
  public static final int CURRENT_PARTIAL_PROFILE_INTERVAL_VALUE_DELIVERED = 0x0407;
  public static final int CURRENT_PARTIAL_PROFILE_INTERVAL_VALUE_RECEIVED = 0x0408;
  public static final int CURRENT_DAY_MAX_PRESSURE = 0x0409;
  public static final int CURRENT_DAY_MIN_PRESSURE = 0x040A;
  public static final int PREVIOUS_DAY_MAX_PRESSURE = 0x040B;
  public static final int PREVIOUS_DAY_MIX_PRESSURE = 0x040C;
  public static final int CURRENT_DAY_MAX_DEMAND = 0x040D;
  public static final int PREVIOUS_DAY_MAX_DEMAND = 0x040E;
  public static final int CURRENT_MONTH_MAX_DEMAND = 0x040F;
  /**
   * Max demand ids go current day, previous day, current month and current year from 0x040D to
   * 0x0410. The energy carrier set from 0x0411 to 0x0416 adds minimum values for month and year.
   */
  public static final int CURRENT_YEAR_MAX_DEMAND = 0x0410;
  public static final int CURRENT_DAY_MAX_ENERGY_CARRIER_DEMAND = 0x0411;
  public static final int PREVIOUS_DAY_MAX_ENERGY_CARRIER_DEMAND = 0x0412;
  public static final int CURRENT_MONTH_MAX_ENERGY_CARRIER_DEMAND = 0x0413;
  public static final int CURRENT_MONTH_MIN_ENERGY_CARRIER_DEMAND = 0x0414;
  public static final int CURRENT_YEAR_MAX_ENERGY_CARRIER_DEMAND = 0x0415;
  public static final int CURRENT_YEAR_MIN_ENERGY_CARRIER_DEMAND = 0x0416;

  /*****************************************************************************/
  /***************************** Load Profile Configuration Attributes *********/

  public static final int MAX_NUMBER_OF_PERIODS_DELIVERED = 0x0500;

  /*****************************************************************************/
  /***************************** Supply Limit Attributes ***********************/

  public static final int CURRENT_DEMAND_DELIVERED = 0x0600;
  /**
   * Supply limit ids run consecutively from 0x0600 to 0x0603; 0x0500 above is the only load
   * profile configuration id declared.
   */
  public static final int DEMAND_LIMIT = 0x0601;
  public static final int DEMAND_INTEGRATION_PERIOD = 0x0602;
  public static final int NUMBER_OF_DEMAND_SUBINTERVALS = 0x0603;

  /*****************************************************************************/
  /***************************** Block information attariutes ******************/

  public static final int CURRENT_NO_TIER_BLOCK_X_SUMMATION_DELIVERED = 0x0700;
  /**
   * Only two block ids are declared, 0x0700 and 0x0710; no constant in this interface covers the
   * values between or after them.
   */
  public static final int CURRENT_TIER_X_BLOCK_Y_SUMMATION_DELIVERED = 0x0710;

  /*****************************************************************************/
  /***************************** Alarm attributes ******************************/

  public static final int GENERIC_ALARM_MASK = 0x0800;
  /**
   * Alarm mask ids run consecutively from 0x0800 to 0x0805, with the generic mask first.
   */
  public static final int ELECTRICITY_ALARM_MASK = 0x0801;
  public static final int FLOW_PRESSURE_ALARM_MASK = 0x0802;
  public static final int WATER_SPECIFIC_ALARM_MASK = 0x0803;
  public static final int HEAT_AND_COOLING_SPECIFIC_ALARM_MASK = 0x0804;
  public static final int GAS_SPECIFIC_ALARM_MASK = 0x0805;

  /*****************************************************************************/
  /*****************************************************************************/
  /************************************ Commands *******************************/

  public static final int GET_PROFILE = 0x0000;
  /**
   * Command ids reuse 0x0000 to 0x0003, so GET_PROFILE above equals CURRENT_SUMMATION_DELIVERED.
   * ZCLMessagesHandler keeps commands and responses apart by reading the frame's server-initiated
   * flag and then choosing received or generated command metadata.
   */
  public static final int REQUEST_MIRROR = 0x0001;
  public static final int REMOVE_MIRROR = 0x0002;
  public static final int REQUEST_FAST_POLL = 0x0003;

  /*****************************************************************************/
  /********************************** Responses ********************************/

  public static final int GET_PROFILE_RSP = 0x0000;
  /**
   * Each response shares its number with the command in the same position: REQUEST_MIRROR and
   * REQUEST_MIRROR_RSP are both 0x0001, and MIRROR_REMOVED has the same 0x0002 as REMOVE_MIRROR.
   */
  public static final int REQUEST_MIRROR_RSP = 0x0001;
  public static final int MIRROR_REMOVED = 0x0002;
  /**
   * Last response id declared; no response above 0x0003 has a constant here.
   */
  public static final int REQUEST_FAST_POLL_MODE_RSP = 0x0003;
}
