/*
 * Collects named integer property identifiers, such as those for the serial number, programming
 * mode, one parameter block per channel, PIN codes and the RF domain address. The private
 * constructor leaves only the static constants.
 */
package com.welvera.easy.common.model;

@SuppressWarnings("checkstyle:interfaceistype")
public class PID {
	private PID() {
	}

	public static final int SERIAL_NUMBER = 11;
	public static final int PROG_MODE = 54;
	public static final int OBJECT_LINK = 0X3F;
	/**
	 * Channel N uses 100 + N for N from 1 to 32, and the hexadecimal entries follow the same
	 * sequence: 0X6F is 111 for channel 11 and 0X83 is 131 for channel 31.
	 */
	public static final int CHANNEL_1_PARAM = 101;
	public static final int CHANNEL_2_PARAM = 102;
	public static final int CHANNEL_3_PARAM = 103;
	public static final int CHANNEL_4_PARAM = 104;
	public static final int CHANNEL_5_PARAM = 105;
	public static final int CHANNEL_6_PARAM = 106;
	public static final int CHANNEL_7_PARAM = 107;
	public static final int CHANNEL_8_PARAM = 108;
	public static final int CHANNEL_9_PARAM = 109;
	public static final int CHANNEL_10_PARAM = 110;
	public static final int CHANNEL_11_PARAM = 0X6F;
	public static final int CHANNEL_12_PARAM = 112;
	public static final int CHANNEL_13_PARAM = 0X71;
	public static final int CHANNEL_14_PARAM = 114;
	public static final int CHANNEL_15_PARAM = 0X73;
	public static final int CHANNEL_16_PARAM = 116;
	public static final int CHANNEL_17_PARAM = 0X75;
	public static final int CHANNEL_18_PARAM = 118;
	public static final int CHANNEL_19_PARAM = 0X77;
	public static final int CHANNEL_20_PARAM = 120;
	public static final int CHANNEL_21_PARAM = 0X79;
	public static final int CHANNEL_22_PARAM = 122;
	public static final int CHANNEL_23_PARAM = 0X7B;
	public static final int CHANNEL_24_PARAM = 124;
	public static final int CHANNEL_25_PARAM = 0X7D;
	public static final int CHANNEL_26_PARAM = 126;
	public static final int CHANNEL_27_PARAM = 0X7F;
	public static final int CHANNEL_28_PARAM = 128;
	public static final int CHANNEL_29_PARAM = 0X81;
	public static final int CHANNEL_30_PARAM = 130;
	public static final int CHANNEL_31_PARAM = 0X83;
	public static final int CHANNEL_32_PARAM = 132;

	/**
	 * RF channels follow 200 + N, but only channels 1 and 32 are named; 201 is also the value of
	 * PROD_TYPE.
	 */
	public static final int CHANNEL_RF_1_PARAM = 201;
	public static final int CHANNEL_RF_32_PARAM = 232;

	public static final int PROD_TYPE = 201;

	public static final int PID_PRIVATE_PARAM = 253;
	public static final int PID_PARAM_VALUES = 79;

	public static final int PID_RF_GROUP_TRANSLATION = 62;
	public static final int PID_BC_MSG = 60;
	public static final int PID_MAIN_LCCONFIG = 52;
	public static final int PID_SUB_LCCONFIG = 53;
	/**
	 * Shares 54 with PROG_MODE, so the number alone does not tell which of the two was meant.
	 */
	public static final int PID_MAIN_LGROUPCONFIG = 54;
	public static final int PID_SUB_LGROUPCONFIG = 55;
	public static final int PID_PIN_CODE = 81;
	public static final int PID_PIN_CODE_RESPONSE = 86;
	public static final int PID_DOA_CMD = 70;
	public static final int PID_DOA_RESPONSE = 71;
	public static final int PID_CONFIG_TYPE = 238;

	/**
	 * Declared Integer, not int, like the description, technical name and location ids; compare
	 * them with equals or by unboxing, since == between two Integer objects compares identity.
	 */
	public static final Integer PID_RUN_STATE_CONTROL = 6;
	public static final int PID_WUP_SET_SN = 83;
	public static final int PID_FACTORY_SET = 252;
	public static final int PID_PHYSICAL_EFFECT = 251;
	public static final int PID_C351_MANUF_TEST = 244;
	public static final Integer PID_DESCRIPTION = 21;
	public static final Integer PID_TECHNICAL_NAME = 205;
	public static final Integer PID_LOCATION = 206;
	public static final int PID_RF_MULTI_TYPE = 51;
	public static final int PID_OBJECT_TYPE = 1;

	public static final int PID_DD_RESPONSE = 80;
	public static final int PID_RF_DOMAIN_ADDRESS = 82;
	public static final int PID_PIN_INFO = 255;
	/**
	 * 0XFF is 255, the same value as PID_PIN_INFO.
	 */
	public static final int PID_INSTALL_PINCODE = 0XFF;

}
