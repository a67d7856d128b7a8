/*
 * Enumerates how a shutter's open state is indicated, with ids 0 to 2 and lookup by id.
 */
package com.welvera.domovea.devices.enums;

public enum ShutterOpenStateIndicationTypeEnum {
	/** Constantes **/
	NONE(0), ONE_BYTE(1), TWO_TIMES_ONE_BIT(2);

	private final int id;

	private ShutterOpenStateIndicationTypeEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public boolean equalsId(int id) {
		return (this.id == id);
	}

	/**
	 * An id with no match, for example 3, falls back to NONE instead of returning null.
	 */
	public static ShutterOpenStateIndicationTypeEnum getById(int id) {
		for (ShutterOpenStateIndicationTypeEnum val : values()) {
			if (val.id == id) {
				return val;
			}
		}

		return NONE;
	}
}
