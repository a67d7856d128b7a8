/*
 * Encodes a shutter's open state as 0, 1 or 2 and converts an integer back into a state.
 */
package com.welvera.domovea.devices.enums;

public enum ShutterOpenStateEnum {
	FULLY_CLOSED(0), PARTIALLY_OPEN(1), FULLY_OPEN(2);
	
	private final int state;
	
	private ShutterOpenStateEnum(int state) {
		this.state = state;
	}
	
	public int getState() {
		return this.state;
	}
	
	public boolean equalsState(int pState) {
		return (this.state == pState);
	}
	
	/**
	 * An unknown value such as 5 maps to PARTIALLY_OPEN instead of null, so callers always receive
	 * a state.
	 */
	public static ShutterOpenStateEnum getStateFromInt(int pState) {
		for (ShutterOpenStateEnum val : values()) {
			if (val.state == pState) {
				return val;
			}
		}
		
		return PARTIALLY_OPEN;
	}
}
