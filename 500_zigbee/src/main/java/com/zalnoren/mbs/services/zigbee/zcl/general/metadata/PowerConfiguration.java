package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Power Configuration cluster metadata.
 * This cluster provides attributes for monitoring the power supply sources of a device. This cluster is implied by the existence of relevant attributes on other clusters and the server-side feature bit map.
 * For more information, refer to the Zigbee Cluster Library Specification.
 */
@ProviderType
public interface PowerConfiguration {

	/**	Cluster id - 0x0001 */
	int ID = 0x0001;

	/**	IsSigned optional readonly (M)	Supported A prfl Int16 Attribute - 0x0000 */
	int MAINS_VOLTAGE = 0x0000;
	/**	Supported A prfl Int8U Attribute - 0x0001 */
	int MAINS_FREQUENCY = 0x0001;
	/**	Supported A prfl Map8 Attribute - 0x0010 */
	int MAINS_ALARM_MASK = 0x0010;
	/**	IsSigned Supported A prfl Int16 Attribute - 0x0011 */
	int MAINS_VOLTAGE_MIN_THRESHOLD = 0x0011;
	/**	IsSigned Supported A prfl Int16 Attribute - 0x0012 */
	int MAINS_VOLTAGE_MAX_THRESHOLD = 0x0012;
	/**	IsSigned Supported A prfl Int16 Attribute - 0x0013 */
	int MAINS_VOLTAGE_DWELL_TRIP_POINT = 0x0013;

	/**	IsSigned optional readonly (M)	Supported A prfl Int8U Attribute - 0x0020 */
	int BATTERY_VOLTAGE = 0x0020;

	/**	Supported A prfl String Attribute - 0x0030 */
	int BATTERY_MANUFACTURER = 0x0030;
	/**	Supported A prfl Enum8 Attribute - 0x0031 */
	int BATTERY_SIZE = 0x0031;
	/**	Supported A prfl Int16U Attribute - 0x0032 */
	int BATTERY_A_HR_RATING = 0x0032;
	/**	Supported A prfl Int8U Attribute - 0x0033 */
	int BATTERY_QUANTITY = 0x0033;
	/**	Supported A prfl Int8U Attribute - 0x0034 */
	int BATTERY_RATED_VOLTAGE = 0x0034;
	/**	Supported A prfl Map8 Attribute - 0x0035 */
	int BATTERY_ALARM_MASK = 0x0035;
	/**	Supported A prfl Int8U Attribute - 0x0036 */
	int BATTERY_VOLTAGE_MIN_THRESHOLD = 0x0036;
	/**	Supported A prfl Int8U Attribute - 0x0021 */
	int BATTERY_1_PERCENTAGE_REMAINING = 0x0021;
	/**	Supported A prfl Map8 Attribute - 0x0035 */
	int BATTERY_1_ALARM_MASK = 0x0035;
	/**	Supported A prfl Int8U Attribute - 0x0037 */
	int BATTERY_1_VOLTAGE_THRESHOLD_1 = 0x0037;
	/**	Supported A prfl Int8U Attribute - 0x0038 */
	int BATTERY_1_VOLTAGE_THRESHOLD_2 = 0x0038;
	/**	Supported A prfl Int8U Attribute - 0x0039 */
	int BATTERY_1_VOLTAGE_THRESHOLD_3 = 0x0039;
	/**	Supported A prfl Int8U Attribute - 0x003A */
	int BATTERY_1_PERCENTAGE_MIN_THRESHOLD = 0x003A;
	/**	Supported A prfl Int8U Attribute - 0x003B */
	int BATTERY_1_PERCENTAGE_THRESHOLD_1 = 0x003B;
	/**	Supported A prfl Int8U Attribute - 0x003C */
	int BATTERY_1_PERCENTAGE_THRESHOLD_2 = 0x003C;
	/**	Supported A prfl Int8U Attribute - 0x003D */
	int BATTERY_1_PERCENTAGE_THRESHOLD_3 = 0x003D;
	/**	Supported A prfl Map32 Attribute - 0x003E */
	int BATTERY_1_ALARM_STATE = 0x003E;

	/**	Supported A prfl Int8U Attribute - 0x0041 */
	int BATTERY_2_PERCENTAGE_REMAINING = 0x0041;
	/**	Supported A prfl Map8 Attribute - 0x0055 */
	int BATTERY_2_ALARM_MASK = 0x0055;
	/**	Supported A prfl Int8U Attribute - 0x0057 */
	int BATTERY_2_VOLTAGE_THRESHOLD_1 = 0x0057;
	/**	Supported A prfl Int8U Attribute - 0x0058 */
	int BATTERY_2_VOLTAGE_THRESHOLD_2 = 0x0058;
	/**	Supported A prfl Int8U Attribute - 0x0059 */
	int BATTERY_2_VOLTAGE_THRESHOLD_3 = 0x0059;
	/**	Supported A prfl Int8U Attribute - 0x005A */
	int BATTERY_2_PERCENTAGE_MIN_THRESHOLD = 0x005A;
	/**	Supported A prfl Int8U Attribute - 0x005B */
	int BATTERY_2_PERCENTAGE_THRESHOLD_1 = 0x005B;
	/**	Supported A prfl Int8U Attribute - 0x005C */
	int BATTERY_2_PERCENTAGE_THRESHOLD_2 = 0x005C;
	/**	Supported A prfl Int8U Attribute - 0x005D */
	int BATTERY_2_PERCENTAGE_THRESHOLD_3 = 0x005D;
	/**	Supported A prfl Map32 Attribute - 0x005E */
	int BATTERY_2_ALARM_STATE = 0x005E;

	/**	Supported A prfl Int8U Attribute - 0x0061 */
	int BATTERY_3_PERCENTAGE_REMAINING = 0x0061;
	/**	Supported A prfl Map8 Attribute - 0x0075 */
	int BATTERY_3_ALARM_MASK = 0x0075;
	/**	Supported A prfl Int8U Attribute - 0x0077 */
	int BATTERY_3_VOLTAGE_THRESHOLD_1 = 0x0077;
	/**	Supported A prfl Int8U Attribute - 0x0078 */
	int BATTERY_3_VOLTAGE_THRESHOLD_2 = 0x0078;
	/**	Supported A prfl Int8U Attribute - 0x0079 */
	int BATTERY_3_VOLTAGE_THRESHOLD_3 = 0x0079;
	/**	Supported A prfl Int8U Attribute - 0x007A */
	int BATTERY_3_PERCENTAGE_MIN_THRESHOLD = 0x007A;
	/**	Supported A prfl Int8U Attribute - 0x007B */
	int BATTERY_3_PERCENTAGE_THRESHOLD_1 = 0x007B;
	/**	Supported A prfl Int8U Attribute - 0x007C */
	int BATTERY_3_PERCENTAGE_THRESHOLD_2 = 0x007C;
	/**	Supported A prfl Int8U Attribute - 0x007D */
	int BATTERY_3_PERCENTAGE_THRESHOLD_3 = 0x007D;
	/**	Supported A prfl Map32 Attribute - 0x007E */
	int BATTERY_3_ALARM_STATE = 0x007E;

}
