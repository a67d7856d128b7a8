package com.welvera.domovea.devices.knx.configuration.enums;

/**
 * The intervals at which the KNX indications are read.
 */
public enum KnxReadingOfIndicationsEnum {

	/**
	 * Declaration order sets each ordinal, so new intervals go in at a chosen place rather than
	 * blindly at the end.
	 */
	EVERY_MINUTES,
	TWO_MINUTES,
	TREE_MINUTES,
	FIVE_MINUTES, 
	TEN_MINUTES,
	FIFTEEN_MINUTES,
	THIRTY_MINUTES,
	FORTY_FIVE_MINUTES,
	ONE_HOUR,
	TWO_HOURS,
	TREE_HOURS,
	FIVE_HOURS,
	TWELVE_HOURS,
	ONE_DAY,
	NEVER,
	ONLY_AT_BUS_CONNECTION
}
