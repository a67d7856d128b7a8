package com.welvera.domovea.devices.enums;

import java.math.BigDecimal;

/**
 * the rounding enum define how to round a value from the device to display it to user.
 */
public enum RoundingModeEnum {
	/** Constantes **/
	UNIT(1,0), TENTH(2,1), HUNDREDTH(3,2);
	
	/**
	 * Ties round toward zero, e.g. 2.25 at TENTH gives "2.2", and -2.25 gives "-2.2".
	 */
	private static final int DEFAULT_ROUNDING = BigDecimal.ROUND_HALF_DOWN;
	
	private final int modeValue;
	
	/** the decimal digits count after comma **/
	private final int decimalCount;
	
	private RoundingModeEnum(int pModeValue, int pDecimalCount) {
		modeValue = pModeValue;
		decimalCount = pDecimalCount;
	}
	
	/** @return the mode to use for the rounding **/
    public int getMode() {
        return this.modeValue;
    }

	/** @return the decimal count for this value **/
    public int getDecimalCount() {
        return this.decimalCount;
    }
    
    public boolean equalsMode(int pModeValue) {
    	return (this.modeValue == pModeValue);
    }
    
    /**
     * Mirrors the constant codes by hand; any value other than 1 to 3 gives null.
     */
    public static RoundingModeEnum getModeFromInt(int pValue) {
		RoundingModeEnum result = null;
		
		switch(pValue) {
			case 1:
				result = UNIT;
				break;
			case 2:
				result = TENTH;
				break;
			case 3:
				result = HUNDREDTH;
				break;
			default:
				break;
		}
		
		return result;
	}
    
    /**
     * @return the value rounding according to the rounding mode (UNIT, TENTH, HUNDREDTH) with a string display
     */
    public String formatRounded(double value) {
    	// valueOf goes through the double's shortest string form, so 0.1 stays 0.1 rather than its
    	// exact binary expansion.
    	BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(this.getDecimalCount(), DEFAULT_ROUNDING);
		
		// The scale is kept, so UNIT gives "3", TENTH "3.0" and HUNDREDTH "3.00" for 3.0.
		return bd.toString();
    }
}
