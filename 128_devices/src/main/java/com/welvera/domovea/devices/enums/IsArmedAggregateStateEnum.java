/*
 * Maps the three aggregate armed states to integer status codes 1 to 3, which getStatus returns.
 */
package com.welvera.domovea.devices.enums;

public enum IsArmedAggregateStateEnum {
	FULLY_ARMED(1), PARTIALLY_ARMED(2), FULLY_DISARMED(3);
	
	private int status;
	
	IsArmedAggregateStateEnum(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return this.status;
	}
}
