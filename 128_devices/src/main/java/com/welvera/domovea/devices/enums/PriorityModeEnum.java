/*
 * Maps the two priority modes to integer values 1 and 2 and back.
 */
package com.welvera.domovea.devices.enums;

public enum PriorityModeEnum {
	/** Constantes **/
	FORCE_OFF_UP(1), FORCE_ON_DOWN(2);
	
	private final int modeValue;
	
	private PriorityModeEnum(int pModeValue) {
		modeValue = pModeValue;
	}
	
    public int getMode() {
        return this.modeValue;
    }
    
    public boolean equalsMode(int pModeValue) {
    	return (this.modeValue == pModeValue);
    }
    
    /**
     * Maps values with an explicit switch rather than scanning values(), so a new constant also
     * needs a new case here. Any other value returns null.
     */
    public static PriorityModeEnum getModeFromInt(int pValue) {
		PriorityModeEnum result = null;
		
		switch(pValue) {
			case 1:
				result = FORCE_OFF_UP;
				break;
			case 2:
				result = FORCE_ON_DOWN;
				break;
			default:
				break;
		}
		
		return result;
	}
}
