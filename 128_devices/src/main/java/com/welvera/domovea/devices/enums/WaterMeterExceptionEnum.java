package com.welvera.domovea.devices.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

/**
 * Exceptions related to the water meter
 * 
 */
public class WaterMeterExceptionEnum extends AbstractDomoveaExceptionEnum {

	/**
	 * Serial UId
	 * 
	 */
	private static final long serialVersionUID = 4108741441882158197L;

	/**
	 * Timer leak out of range
	 */
	public static final WaterMeterExceptionEnum TIMER_LEAK_OUT_OF_RANGE = new WaterMeterExceptionEnum(
			"WATERMETER_EXCEPTION.TIMER_LEAK_OUT_OF_RANGE",
			1,
			true);
	
	/**
	 * Private constructor of the enumeration with the error message key and the
	 * code of the exception
	 * 
	 * @param pErrorMessageKey
	 *            the message key for the exception
	 * @param pErrorCode
	 *            the code of the exception
	 * @param pIsDisplayException
	 *            the boolean saying if this exception might be displayed to user
	 * @param pErrorMessageParameters
	 *            eventual additional parameters
	 */
	private WaterMeterExceptionEnum(String pErrorMessageKey, int pErrorCode,
			boolean pIsDisplayException, String... pErrorMessageParameters) {
		// No message parameters are passed for TIMER_LEAK_OUT_OF_RANGE, so the varargs array
		// reaches the superclass empty.
		super(pErrorMessageKey, pErrorCode, pIsDisplayException,
				pErrorMessageParameters);
	}

}
