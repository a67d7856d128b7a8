/*
 * Light states, where UNKNOWN means neither on nor off is known.
 */
package com.welvera.domovea.homeitems.enumerations;

public enum HomeItemLightStateEnum {
	OFF,
	ON,
	UNKNOWN
}
