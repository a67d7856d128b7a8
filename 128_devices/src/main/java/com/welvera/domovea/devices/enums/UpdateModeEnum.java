package com.welvera.domovea.devices.enums;

/**
 * 
 * Used to define how group addresses update their status when they are activated.
 * 
 * 
 */
public enum UpdateModeEnum {
	/**
	 * Set the group address ON or OFF based on the function
	 */
	DIRECT(0), 

	/**
	 * Starts a countdown when turned on and turn back OFF when the countdown is done
	 */
	PULSE(1);
	
	/**
	 * The mode value
	 */
	private int mode;
	
	/**
	 * Constructor of the update modes enum
	 * @param pMode the mode value
	 */
	private UpdateModeEnum(int pMode){
		mode=pMode;
	}

	/**
	 * Getter for the mode value
	 * @return the mode value
	 */
	public int getMode(){
		return mode;
	}
	
	/**
	 * Method that does the mode comparison
	 * @param pMode the mode to compare. 
	 * @return true if the mode attribute has the same value as the parameter, false otherwise
	 */
	public boolean equalsMode(int pMode){
		return mode == pMode;
	}
	
	/**
	 * Tries to retrieve the corresponding update mode from its value
	 * @param pValue that corresponds to the generated update mode
	 * @return the update mode corresponding to the value or DIRECT after compare all possible value from the UpdateMode enum
	 */
	public static UpdateModeEnum getModeFromInt(int pValue){
		// Default update mode when no value matches
		UpdateModeEnum result = DIRECT;  

		// An unknown value such as 7 falls back to DIRECT, so a bad stored mode silently becomes
		// the non-pulsing behaviour.
		for(UpdateModeEnum val : values()){
			if(val.mode == pValue){
				result = val;
				break;
			}
		}
		return result;
	}
}
