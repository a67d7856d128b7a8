/*
 * Maps integer codes to ventilation modes (PERCENTAGE is 0, STEP is 1) and back.
 */
package com.welvera.domovea.devices.enums;

public enum VentilationMode {

	PERCENTAGE(0),
	STEP(1);
	
	private final int value;
	
	private VentilationMode(int pValue){
		value = pValue;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return value;
	}
	
	public boolean equalsMode(int pValue){
		return value == pValue;
	}
	
	public static VentilationMode getModeFromInt(int pValue){
		VentilationMode result;
		
		switch(pValue){
			case 1:
				result = STEP;
				break;
				
			// Any code other than 1, such as 7 or -1, falls back to PERCENTAGE, so the result is
			// never null.
			default:
				result = PERCENTAGE;
				break;
		}
		
		return result;
	}

}
