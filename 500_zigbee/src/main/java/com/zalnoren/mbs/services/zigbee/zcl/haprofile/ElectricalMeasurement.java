package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Electrical Measurement cluster metadata.
 * Attributes and commands for electrical measurement and reporting. For more 
 * information, refer to the Electrical Measurement Cluster specification 
 * from the Zigbee Standard.
 */
@ProviderType
public interface ElectricalMeasurement {

	/**
	 *  Cluster id - 0x0b04
	 */
	int ID = 0x0B04;

	/**
	 *   Supported Map32 RO (M) Attribute - 0x0000
	 */
	int MEASUREMENT_TYPE = 0x0000;

	/**
	 *   Supported Map16 RO (O) Attribute - 0x0100
	 */
	int DC_VOLTAGE = 0x0100;

	/**
	 *  Supported Int16 RW (O) Attribute - 0x0101
	 */
	int DC_VOLTAGE_MIN = 0x0101;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x0102
	 */
	int DC_VOLTAGE_MAX = 0x0102;

	/**
	 *   Supported Int16 RO (M) Attribute - 0x0103
	 */
	int DC_CURRENT = 0x0103;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x0104
	 */
	int DC_CURRENT_MIN = 0x0104;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x0105
	 */
	int DC_CURRENT_MAX = 0x0105;

	/**
	 *   Supported Map32 RO (O) Attribute - 0x0106
	 */
	int DC_POWER = 0x0106;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x0107
	 */
	int DC_POWER_MIN = 0x0107;

	/**
	 *     Supported Int16 RW (O) Attribute - 0x0108
	 */
	int DC_POWER_MAX = 0x0108;

	/**
	 *     Supported Uint16 RO (O) Attribute - 0x0200
	 */
	int DC_VOLTAGE_MULTIPLIER = 0x0200;

	/**
	 *    Supported Uint16 RO (O) Attribute - 0x0201
	 */
	int DC_VOLTAGE_DIVISOR = 0x0201;

	/**
	 *    Supported Uint16 RO (O) Attribute - 0x0202
	 */
	int DC_CURRENT_MULTIPLIER = 0x0202;

	/**
	 *  Supported Uint16 RO (O) Attribute - 0x0203
	 */
	int DC_CURRENT_DIVISOR = 0x0203;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0204
	 */
	int DC_POWER_MULTIPLIER = 0x0204;

	/**
	 *     Supported Uint16 RO (O) Attribute - 0x0205
	 */
	int DC_POWER_DIVISOR = 0x0205;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0300
	 */
	int AC_FREQUENCY = 0x0300;

	/**
	 *   Supported Uint16 RW (O) Attribute - 0x0301
	 */
	int AC_FREQUENCY_MIN = 0x0301;

	/**
	 *   Supported Uint16 RW (O) Attribute - 0x0302
	 */
	int AC_FREQUENCY_MAX = 0x0302;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0303
	 */
	int NEUTRAL_CURRENT = 0x0303;

	/**
	 *    Supported Int16 RO (O) Attribute - 0x0304
	 */
	int TOTAL_ACTIVE_POWER = 0x0304;

	/**
	 *   Supported Int16 RO (O) Attribute - 0x0306
	 */
	int TOTAL_APPARENT_POWER = 0x0306;

	/**
	 *   Supported Int16 RO (O) Attribute - 0x0305
	 */
	int TOTAL_REACTIVE_POWER = 0x0305;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0400
	 */
	int AC_FREQUENCY_MULTIPLIER = 0x0400;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0401
	 */
	int AC_FREQUENCY_DIVISOR = 0x0401;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0402
	 */
	int POWER_MULTIPLIER = 0x0402;

	/**
	 *  Supported Uint16 RO (O) Attribute - 0x0403
	 */
	int POWER_DIVISOR = 0x0403;

	/**
	 * Supported Uint16 RO (O) Attribute - 0x0502
	 */
	int ACTIVE_CURRENT = 0x0502;

	/**
	 *   Supported Int16 RO (O) Attribute - 0x050b
	 */
	int ACTIVE_POWER = 0x050B;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x050c
	 */
	int ACTIVE_POWER_MIN = 0x050C;

	/**
	 *   Supported Int16 RW (O) Attribute - 0x050D
	 */
	int ACTIVE_POWER_MAX = 0x050D;

	/**
	 *   Supported Int16 RO (O) Attribute - 0x050f
	 */
	int APPARENT_POWER = 0x050f;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0501
	 */
	int LINE_CURRENT = 0x0501;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0510
	 */
	int POWER_FACTOR = 0x0510;

	/**
	 *     Supported Uint16 RO (O) Attribute - 0x0503
	 */
	int REACTIVE_CURRENT = 0x0503;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x050e
	 */
	int REACTIVE_POWER = 0x050e;

	/**
	 *     Supported Uint16 RO (O) Attribute - 0x0508
	 */
	int RMS_CURRENT = 0x0508;

	/**
	 *     Supported Int16 RW (O) Attribute - 0x0509
	 */
	int RMS_CURRENT_MIN = 0x0509;

	/**
	 *     Supported Int16 RW (O) Attribute - 0x050a
	 */
	int RMS_CURRENT_MAX = 0x050a;

	/**
	 *     Supported Uint16 RO (O) Attribute - 0x0505
	 */
	int RMS_VOLTAGE = 0x0505;

	/**
	 *     Supported Uint16 RW (O) Attribute - 0x0506
	 */
	int RMS_VOLTAGE_MIN = 0x0506;

	/**
	 *     Supported Uint16 RW (O) Attribute - 0x0507
	 */
	int RMS_VOLTAGE_MAX = 0x0507;

	/**
	 *     Supported Unsigned16 RO (O) Attribute - 0x0600
	 */
	int AC_VOLTAGE_MULTIPLIER = 0x0600;

	/**
	 *      Supported Unsigned16 RO (O) Attribute - 0x0601
	 */
	int AC_VOLTAGE_DIVISOR = 0x0601;

	/**
	 *       Supported Unsigned16 RO (O) Attribute - 0x0602
	 */
	int AC_CURRENT_MULTIPLIER = 0x0602;

	/**
	 *      Supported Unsigned16 RO (O) Attribute - 0x0603
	 */
	int AC_CURRENT_DIVISOR = 0x0603;

	/**
	 *     Supported Unsigned16 RO (O) Attribute - 0x0604
	 */
	int AC_POWER_MULTIPLIER = 0x0604;

	/**
	 *      Supported Unsigned16 RO (O) Attribute - 0x0605
	 */
	int AC_POWER_DIVISOR = 0x0605;

	/**
	 *       Supported Map8 ROB (O) Attribute - 0x0700
	 */
	int DC_OVERLOAD_ALARM_MASK = 0x0700;

	/**
	 *      Supported Int16 RO (O) Attribute - 0x0701
	 */
	int DC_VOLTAGE_OVERLOAD = 0x0701;

	/**
	 *      Supported Int16 RO (O) Attribute - 0x0702
	 */
	int DC_CURRENT_OVERLOAD = 0x0702;

	/**
	 *      Supported Map8 ROB (O) Attribute - 0x0800
	 */
	int AC_ALARM_MASK = 0x0800;

	/**
	 *      Supported Int16 RO (O) Attribute - 0x0801
	 */
	int AC_VOLTAGE_OVERLOAD = 0x0801;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0802
	 */
	int AC_CURRENT_OVERLOAD = 0x0802;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0803
	 */
	int AC_ACTIVE_POWER_OVERLOAD = 0x0803;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0804
	 */
	int AC_REACTIVE_POWER_OVERLOAD = 0x0804;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0805
	 */
	int AVERAGE_RMS_OVER_VOLTAGE = 0x0805;

	/**
	 *     Supported Int16 RO (O) Attribute - 0x0806
	 */
	int AVERAGE_RMS_UNDER_VOLTAGE = 0x0806;

	/**
	 *    Supported Uint16 RO (O) Attribute - 0x0807
	 */
	int RMS_EXTREME_OVER_VOLTAGE = 0x0807;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0808
	 */
	int RMS_EXTREME_UNDER_VOLTAGE = 0x0808;

	/**
	 *   Supported Uint16 RO (O) Attribute - 0x0809
	 */
	int RMS_VOLTAGE_SAG = 0x0809;

	/**
	 *    Supported Uint16 RO (O) Attribute - 0x080a
	 */
	int RMS_VOLTAGE_SWELL = 0x080a;

	// Phase B

	/**
	 *  RMS_VA_PH35 Supported Int16 RO (M) Attribute - 0x0902
	 */
	int ACTIVE_CURRENT_PHB = 0x0902;

	/**
	 *  RMS_VA_PH35 Supported Int16 RO (M) Attribute - 0x090b
	 */
	int ACTIVE_POWER_PHB = 0x090b;

	/**
	 *  RMS_VA_PH35 Supported Int16 RO (M) Attribute - 0x090C
	 */
	int ACTIVE_POWER_MIN_PHB = 0x090c;

	/**
	 *   RMS_VA_PH35 Supported Int16 RO (M) Attribute - 0x090D
	 */
	int ACTIVE_POWER_MAX_PHB = 0x090D;

	/**
	 *     RMS_VA_PH35 Supported Int16 RO (O) Attribute - 0x090f
	 */
	int APPARENT_POWER_PHB = 0x090f;

	/**
	 *    RMS_VA_PH35 Supported Int16 RO (O) Attribute - 0x0901
	 */
	int LINE_CURRENT_PHB = 0x0901;

	/**
	 *     RMS_VA_PH35 Supported Int16 RO (O) Attribute - 0x0910
	 */
	int POWER_FACTOR_PHB = 0x0910;

	/**
	 *   RMS_VA_PH35 Supported Uint16 RO (O) Attribute - 0x0903
	 */
	int REACTIVE_CURRENT_PHB = 0x0903;

	/**
	 *      RMS_VA_PH35 Supported Int16 RO (O) Attribute - 0x090e
	 */
	int REACTIVE_POWER_PHB = 0x090e;

	/**
	 *     RMS_VA_PH35 Supported Unit16 RO (M) Attribute - 0x0908
	 */
	int RMS_CURRENT_PHB = 0x0908;

	/**
	 *   RMS_VA_PH35 Supported Unit16 RW (O) Attribute - 0x0909
	 */
	int RMS_CURRENT_MIN_PHB = 0x0909;

	/**
	 *   RMS_VA_PH35 Supported Unit16 RW (O) Attribute - 0x090a
	 */
	int RMS_CURRENT_MAX_PHB = 0x090a;

	/**
	 *      RMS_VA_PH35 Supported Uint16 RO (O) Attribute - 0x0905
	 */
	int RMS_VOLTAGE_PHB = 0x0905;

	/**
	 *     RMS_VA_PH35 Supported Uint16 RW (O) Attribute - 0x0906
	 */
	int RMS_VOLTAGE_MIN_PHB = 0x0906;

	/**
	 *     RMS_VA_PH35 Supported Uint16 RW (O) Attribute - 0x0907
	 */
	int RMS_VOLTAGE_MAX_PHB = 0x0907;

	// Phase C

	/**
	 *     RMS_VA_PH46 Supported Uint16 RO (M) Attribute - 0x0A02
	 */
	int ACTIVE_CURRENT_PHC = 0x0A02;

	/**
	 *     RMS_VA_PH46 Supported Int16 RO (M) Attribute - 0x0A0b
	 */
	int ACTIVE_POWER_PHC = 0x0A0b;

	/**
	 *     RMS_VA_PH46 Supported Int16 RW (O) Attribute - 0x0A0C
	 */
	int ACTIVE_POWER_MIN_PHC = 0x0A0C;

	/**
	 *     RMS_VA_PH46 Supported Int16 RW (O) Attribute - 0x0A0D
	 */
	int ACTIVE_POWER_MAX_PHC = 0x0A0D;

	/**
	 *     RMS_VA_PH46 Supported Int16 RO (O) Attribute - 0x0A0f
	 */
	int APPARENT_POWER_PHC = 0x0A0f;

	/**
	 *    RMS_VA_PH46 Supported Uint16 RO (O) Attribute - 0x0A01
	 */
	int LINE_CURRENT_PHC = 0x0A01;

	/**
	 *    RMS_VA_PH46 Supported Int16 RO (O) Attribute - 0x0A10
	 */
	int POWER_FACTOR_PHC = 0x0A10;

	/**
	 *    RMS_VA_PH46 Supported Uint16 RO (O) Attribute - 0x0A03
	 */
	int REACTIVE_CURRENT_PHC = 0x0A03;

	/**
	 *    RMS_VA_PH46 Supported Int16 RO (O) Attribute - 0x0A0e
	 */
	int REACTIVE_POWER_PHC = 0x0A0e;

	/**
	 *    RMS_VA_PH46 Supported Uint16 RO (M) Attribute - 0x0A08
	 */
	int RMS_CURRENT_PHC = 0x0A08;

	/**
	 *     RMS_VA_PH46 Supported Uint16 RW (O) Attribute - 0x0A09
	 */
	int RMS_CURRENT_MIN_PHC = 0x0A09;

	/**
	 *     RMS_VA_PH46 Supported Uint16 RW (O) Attribute - 0x0A0a
	 */
	int RMS_CURRENT_MAX_PHC = 0x0A0a;

	/**
	 *      RMS_VA_PH46 Supported Uint16 RO (O) Attribute - 0x0A05
	 */
	int RMS_VOLTAGE_PHC = 0x0A05;

	/**
	 *      RMS_VA_PH46 Supported Int16 RW (O) Attribute - 0x0A06
	 */
	int RMS_VOLTAGE_MIN_PHC = 0x0A06;

	/**
	 *     RMS_VA_PH46 Supported Int16 RW (O) Attribute - 0x0A07
	 */
	int RMS_VOLTAGE_MAX_PHC = 0x0A07;

}
