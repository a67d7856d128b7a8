package com.welvera.domovea.devices.enums;

/**
 * All known value types that are usable to configure a device
 */
public enum ValueTypeEnum {
	/**
	 * Declaration order fixes ordinal values; appending keeps existing ordinals stable.
	 */
	BOOLEAN, NUMBER, DECIMAL, STRING, DATE, TIME;
}
