/*
 * Defines the integer major type numbers for datapoint types and the contract each datapoint
 * implements: raw PDU bytes in and out, a boxed value in and out, the major/minor pair and the bit
 * length sent on the medium. The classes in this package pass one of these constants as major to
 * their super constructor. For example, DPT2ByteFloatValue passes DPT_2BYTE_FLOAT (9) and
 * DPT2ByteSignedValueZ passes DPT_2BYTE_SIGNED_Z (205). Many names share one number, so a major
 * value alone cannot tell them apart; the minor type and the concrete class carry that
 * distinction.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * Main DPT interface. All datapoint types must implement this interface
 */
public interface DPT {
	// Major types without minor specification
	public static final int DPT_BOOLEAN = 1;
	
	/**
	 * DPT1BitControlled uses this major and keeps the control flag in bit 1 of its single PDU
	 * byte, next to the boolean value, so its bit length is 2.
	 */
	public static final int DPT_1BIT_CONTROLLED = 2;
	public static final int DPT_3BIT_CONTROLLED = 3;
	public static final int DPT_CHARACTTER_SET = 4;
	public static final int DPT_8BIT_UNSIGNED = 5;
	public static final int DPT_8BIT_SIGNED = 6;
	/**
	 * Same number as DPT_8BIT_SIGNED, so a comparison of a major against either constant matches
	 * both.
	 */
	public static final int DPT_STATUS_WITH_MODE = 6;
	public static final int DPT_2BYTE_UNSIGNED = 7;
	/**
	 * Shares 7 with DPT_2BYTE_UNSIGNED, the major DPT2ByteUnsignedValue passes, whose setter
	 * rejects values outside 0..65535.
	 */
	public static final int DPT_TIME_PERIOD = 7;
	public static final int DPT_2BYTE_SIGNED = 8;
	/**
	 * Shares 8 with DPT_2BYTE_SIGNED, used by DPT2ByteSignedValue, which stores -32768..32767 as
	 * two bytes, high byte first.
	 */
	public static final int DPT_DELTA_TIME = 8;
	public static final int DPT_2BYTE_FLOAT = 9;
	public static final int DPT_TIME = 10;
	public static final int DPT_DATE = 11;
	public static final int DPT_4BYTE_UNSIGNED = 12;
	public static final int DPT_4BYTE_SIGNED = 13;
	public static final int DPT_4BYTE_FLOAT = 14;
	public static final int DPT_ACCESS = 15;
	public static final int DPT_STRING = 16;
	public static final int DPT_SCENE_NUM = 17;

	public static final int DPT_SCENE_CONTROL = 18;
	public static final int DPT_DATE_TIME = 19;

	public static final int DPT_8BIT_ENUM = 20;

	/**
	 * This name and the ten after it all equal 21, so a switch on major sees them as one case.
	 */
	public static final int DPT_STATUS_GEN = 21;
	public static final int DPT_FORCESIGN = 21;
	public static final int DPT_FORCESIGN_COOL= 21;
	public static final int DPT_STATUS_RHC = 21;
	public static final int DPT_STATUS_SDHWC= 21;
	public static final int DPT_FUELTYPE_SET= 21;
	public static final int DPT_STATUS_RCC= 21;
	public static final int DPT_STATUS_AHU= 21;
	public static final int DPT_DEVICE_CONTROL= 21;
	public static final int DPT_RF_MODEINFO= 21;
	public static final int DPT_RF_FILTERINFO= 21;
	
	public static final int DPT_STATUS_DHWC = 22;
	public static final int DPT_MEDIA = 22;
	
	/**
	 * DPT2BitEnum uses 23 with a 2-bit length; its setter allows 0..2 for the alarm reaction minor
	 * and 0..3 otherwise, then keeps only the low two bits.
	 */
	public static final int DPT_2BIT_ENUM = 23;
	public static final int DPT_VARSTRING = 24;
	
	public static final int DPT_DOUBLE_NIBBLE = 25;
	public static final int DPT_SCENE_INFO = 26;
	
	public static final int DPT_COMBINED_INFO_ON_OFF = 27;
	public static final int DPT_UTF_8 = 28;

	public static final int DPT_ELECTRICAL_ENERGY_V64 = 29;
	
	public static final int DPT_CHANNEL_ACTIVATION_24 = 30;
	public static final int DPT_PB_ACTION_HVAC_EXTENDED = 31;

	/**
	 * Majors from 200 up form a separate block; the Z classes shown (203 and 205) hold a 2-byte
	 * value followed by a status/command byte, 24 bits in all.
	 */
	public static final int DPT_HEAT_COOL_Z = 200;
	public static final int DPT_8BIT_ENUM_Z = 201;
	public static final int DPT_REL_VALUE_Z = 202;
	/**
	 * Same number, 202, as DPT_REL_VALUE_Z.
	 */
	public static final int DPT_UCOUNTER_VALUE8_Z = 202;
	/**
	 * Seven names here share 203, including this one, the major passed by DPT2ByteUnsignedValueZ.
	 */
	public static final int DPT_2BYTE_UNSIGNED_Z = 203;
	public static final int DPT_TIME_PERIOD_Z = 203;
	public static final int DPT_UFLOW_RATE = 203;
	public static final int DPT_UCOUNTER_VALUE = 203;
	public static final int DPT_UEICURRENT = 203;
	public static final int DPT_POWERKW_Z = 203;
	public static final int DPT_ATMPRESSURE_ABS_Z = 203;

	public static final int DPT_REL_SIGNEDVALUE_Z = 204;
	
	public static final int DPT_DELTA_TIME_Z = 205;
	/**
	 * DPT2ByteSignedValueZ passes 205. For its two HVAC temperature minors, a raw value is divided
	 * by 50 before the range check, so 1000 is checked as 20.0 against -273.0..655.34.
	 */
	public static final int DPT_2BYTE_SIGNED_Z = 205;

	/**
	 * DPT2ByteUnsignedValue8BitEnum passes 206: a 0..65535 value in two bytes, then a mode byte
	 * checked to 0..255.
	 */
	public static final int DPT_2BYTE_UNSIGNED_8BIT_ENUM = 206;
	/**
	 * Five names share 207.
	 */
	public static final int DPT_STATUS_BUC = 207;
	public static final int DPT_LOCKSIGN = 207;
	public static final int DPT_VALUEDEM_BOC = 207;
	public static final int DPT_ACTPOSDEM_ABS = 207;
	public static final int DPT_STATUS_ACT = 207;

	/**
	 * Four names share 209; no constant here uses 208.
	 */
	public static final int DPT_STATUS_HPM = 209;
	public static final int DPT_TEMPROOMDEM_ABS = 209;
	public static final int DPT_STATUS_CPM = 209;
	public static final int DPT_STATUS_WTC = 209;

	public static final int DPT_TEMPFLOW_WATERDEM_ABS = 210;

	public static final int DPT_ENERGY_DEM_WATER = 211;

	public static final int DPT_TEMPROOM_SETP_SETSHIFT= 212;

	public static final int DPT_TEMPROOM_SETP_SET= 213;
	public static final int DPT_TEMPDHW_SETP_SET= 213;

	public static final int DPT_POWER_FLOWWATERDEM_HPM= 214;
	public static final int DPT_POWER_FLOWWATERDEM_CPM= 214;

	public static final int DPT_STATUS_BOC= 215;
	public static final int DPT_STATUS_CC= 215;

	public static final int DPT_SPEC_HEAT_PROD= 216;

	public static final int DPT_VERSION = 217;

	public static final int DPT_VOLUME_LITER_Z = 218;
	
	public static final int DPT_ALARM_INFO = 219;
	
	public static final int DPT_TEMP_HVAC_ABSNEXT = 220;
	public static final int DPT_SER_NUM = 221;
	public static final int DPT_TEMPROOM_SETP_SETF16= 222;
	public static final int DPT_TEMPROOM_SETP_SETSHIFTF16 = 222;
	
	public static final int DPT_ENERGY_DEM_AIR = 223;
	public static final int DPT_TEMPSUPPLY_AIR_SETP_SET = 224;

	public static final int DPT_SCALING = 225;

	/**
	 * No constant in this list uses 226 to 228, 233, 242, 243 or 246 to 248.
	 */
	public static final int DPT_METERING_VALUE = 229;
	public static final int DPT_MBUS_ADDRESS = 230;
	public static final int DPT_LOCALE_ASCII = 231;

	public static final int DPT_COLOUR_RGB = 232;
	public static final int DPT_CODE_ALPHA2_ASCII = 234;
	
	public static final int DPT_TARIFF_ACTIVE_ENERGY= 235;
	
	public static final int DPT_PRIORITISED_MODE_CONTROL= 236;
	
	public static final int DPT_DALI_CONTROL_GEAR_DIAGNOSTIC= 237;
	
	public static final int DPT_SCENE_CONFIG= 238;
	public static final int DPT_DALI_DIAGNOSTICS= 238;
	
	public static final int DPT_FLAGGED_SCALING = 239;
	
	public static final int DPT_COMBINED_POSITION = 240;
	
	public static final int DPT_STATUS_SAB = 241;
	
	public static final int DPT_CONVERTER_STATUS = 244;
	public static final int DPT_CONVERTER_TEST_RESULT = 245;
	
	public static final int DPT_BRIGHTNESS_COLOUR_TEMPERATURE_TRANSITION = 249;
	public static final int DPT_BRIGHTNESS_COLOUR_TEMPERATURE_CONTROL = 250;
	
	public static final int DPT_COLOUR_RGBW = 251;
	
	/**
	 * Generic types - it is possible to use them instead of the above with unknown member types 
	 */
	public static final int UINT1 = 256;
	/**
	 * Generic numbers start at 256, above the highest named major (251), so they cannot collide
	 * with a named type.
	 */
	public static final int UINT2 = 257;
	public static final int UINT3 = 258;
	public static final int UINT4 = 259;
	public static final int UINT5 = 260;
	public static final int UINT6 = 261;
	public static final int UINT7 = 262;
	public static final int UINT8 = 263;
	public static final int UINT16 = 264;
	/**
	 * Byte-array generic types start at 512, apart from the unsigned-integer block 256..264.
	 */
	public static final int BYTE3 = 512;
	public static final int BYTE6 = 513;
	public static final int BYTE8 = 514;
	public static final int BYTE10 = 515;
	/**
	 * BYTE14 (516) ends the generic block; the minor sentinel below is -1, below every minor
	 * constant the subclasses define.
	 */
	public static final int BYTE14 = 516;
	
	/**
	 * Constant for undefined minor types
	 */
	public int DPT_MINOR_TYPE_UNKNOWN = -1;
	

	/**
	 * Set the PDU part of the KNX TPDU 
	 * @param data the new value
	 * @throws DPTException
	 */
	public void setPDU(byte[] data)
		throws DPTException;
	
	/**
	 * Gets the PDU part of the KNX TPDU 
	 * @return the value
	 */
	public byte[] getPDU();
	
	/**
	 * Gets the value of the datapoint
	 * @return the DPT native value wrapped with an Object
	 */
	public Object getValueObject();
	
	/**
	 * Sets the value of the datapoint - automatically sets the full PDU
	 * @param value the new value
	 * @throws DPTException
	 */
	public void setValueObject(Object value)
			throws DPTException;

	/**
	 * @return the major type
	 */
	public int getMajor();

	/**
	 * @return the minor type
	 */
	public int getMinor();

	/**
	 * Gets the length of the data which should be sent over the medium.
	 * @return data length in bits
	 */
	public int getPDUBitsLength();
}
