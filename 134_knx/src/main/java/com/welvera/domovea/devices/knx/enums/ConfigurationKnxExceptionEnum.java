/*
 * Declares the error codes raised by KNX configuration checks, each a fixed instance pairing a
 * message key under CONFIGURATIONKNXEXCEPTION. with a numeric code and a display flag.
 * ConfigurationKnxException takes one of these as its code, so the instance chosen selects the
 * message and number the error reports. The private constructor limits the set to the nine
 * constants declared here.
 */
package com.welvera.domovea.devices.knx.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

/**
 * All the KNX configuration exceptions enum list.
 * 
 */
public class ConfigurationKnxExceptionEnum extends AbstractDomoveaExceptionEnum {

	/** Serial Version UID. */
	private static final long serialVersionUID = 4808504090644881253L;

	/** Lamp Exception */
	public static final ConfigurationKnxExceptionEnum LIGHT_NOT_MADE_DIMMABLE_INTENSITY = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.LIGHT_NOT_MADE_DIMMABLE_INTENSITY", 1, true);
	/**
	 * Codes run 1 to 9 across all groups in declaration order, so each constant has its own number
	 * and a new one would take 10.
	 */
	public static final ConfigurationKnxExceptionEnum LIGHT_OUT_OF_RANGE_INTENSITY = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.LIGHT_OUT_OF_RANGE_INTENSITY", 2, true);
	public static final ConfigurationKnxExceptionEnum LIGHT_NOT_MADE_DIMMABLE_TARGET_ADDRESS = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.LIGHT_NOT_MADE_DIMMABLE_TARGET_ADDRESS", 3, true);
	/**
	 * All nine pass true as the display flag, so each of these errors is marked to be shown to the
	 * user, unlike the single KNX DCO code, which passes false.
	 */
	public static final ConfigurationKnxExceptionEnum LIGHT_NOT_MADE_DIMMABLE_TARGET_STATUS = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.LIGHT_NOT_MADE_DIMMABLE_TARGET_STATUS", 4, true);
	
	/** Wind sensor Exception */
	public static final ConfigurationKnxExceptionEnum WIND_SENSOR_NULL_SPEED = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.WIND_SENSOR_NULL_SPEED", 5, true);
	
	/** Timed Switched Socket Exception */
	public static final ConfigurationKnxExceptionEnum SWITCHED_SOCKET_NOT_MADE_TIMER = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.SWITCHED_SOCKET_NOT_MADE_TIMER", 6, true);
	public static final ConfigurationKnxExceptionEnum SWITCHED_SOCKET_OUT_OF_RANGE_TIMER = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.SWITCHED_SOCKET_OUT_OF_RANGE_TIMER", 7, true);
	
	/** Configuration KNX Exception */
	public static final ConfigurationKnxExceptionEnum KNX_ADDRESS_OUT_OF_RANGE = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.KNX_ADDRESS_OUT_OF_RANGE", 8, true);
	public static final ConfigurationKnxExceptionEnum KNX_DELAY_OUT_OF_RANGE = new ConfigurationKnxExceptionEnum("CONFIGURATIONKNXEXCEPTION.KNX_DELAY_OUT_OF_RANGE", 9, true);
	
	//Constructor
	private ConfigurationKnxExceptionEnum(final String pErrorMessageKey, final int pErrorCode,
			final boolean pIsDisplayException, final String... pErrorMessageParameters) {
		// No constant passes message parameters, so each receives an empty array for
		// pErrorMessageParameters.
		super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
	}
}
