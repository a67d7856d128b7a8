package com.welvera.domovea.devices.enums;

/**
 * Enumeration enhanced to handle linear switches with white, color +
 * white_temperature
 */

public enum ColorModeEnum {

	/** only white color */
	WHITE,

	/** only colour ! no white */
	COLOR,

	/** only white temperature (monochannel) */
	WHITE_TEMPERATURE
}
