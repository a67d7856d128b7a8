/*
 * Defines light-related error constants as static instances of a class rather than a Java enum.
 * Each one passes a message key, a numeric error code and a display flag to the shared base class.
 */
package com.welvera.domovea.devices.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

public class LightExceptionEnum extends AbstractDomoveaExceptionEnum {
	private static final long serialVersionUID = -7913178094139943566L;
	
	/** @see com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum **/
	private LightExceptionEnum(String pErrorMessageKey, int pErrorCode, boolean pIsDisplayException, String... pErrorMessageParameters) {
		// The constructor is private, so the four static constants below are the only instances.
		// None of them passes message parameters, so the varargs array reaches the base class
		// empty.
		super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
	}
	
	/**
	 * Error codes run from 1 to 4 in declaration order, and every constant sets the display flag
	 * to true.
	 */
	public final static LightExceptionEnum INVALID_COLOR = new LightExceptionEnum("LIGHT_EXCEPTION.INVALID_COLOR", 1, true);
	
	public final static LightExceptionEnum INVALID_PRESET = new LightExceptionEnum("LIGHT_EXCEPTION.INVALID_PRESET", 2, true);
	
	public final static LightExceptionEnum INVALID_COLOR_PRESET = new LightExceptionEnum("LIGHT_EXCEPTION.INVALID_COLOR_PRESET", 3, true);
	
	
	/** Si jamais le nombre de preset enregistré ou passé est invalide **/
	public final static LightExceptionEnum INVALID_NUMBER_COLOR_PRESET = new LightExceptionEnum("LIGHT_EXCEPTION.INVALID_NUMBER_COLOR_PRESET", 4, true);
}
