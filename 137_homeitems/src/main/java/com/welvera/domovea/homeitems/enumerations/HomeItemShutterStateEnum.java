/*
 * Shutter states, where UNKNOWN means neither opened nor closed is known.
 */
package com.welvera.domovea.homeitems.enumerations;

public enum HomeItemShutterStateEnum {
	OPENED,
	CLOSED,
	UNKNOWN
}
