/*
 * Enumerates the operating mode format options, keyed by ids 0 to 2, with lookup by id.
 */
package com.welvera.domovea.devices.enums;

public enum OperatingModeFormatEnum {
	/** Constantes **/
	DONT_USE(0), ONE_BYTE(1), FOUR_TIMES_ONE_BIT(2);

	private final int id;

	private OperatingModeFormatEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

    public boolean equalsId(int id) {
        return (this.id == id);
    }

	/**
	 * Returns null for an id outside 0 to 2, such as 3, so callers must handle a missing format
	 * themselves.
	 */
	public static OperatingModeFormatEnum getById(int id) {
		for (OperatingModeFormatEnum val : values()) {
			if (val.id == id) {
				return val;
			}
		}
		return null;
	}
}
