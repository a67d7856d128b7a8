/*
 * Enumerates the operating mode status types, keyed by ids 0 to 2, with lookup by id.
 */
package com.welvera.domovea.devices.enums;

public enum OperatingModeStatusTypeEnum {
	/** Constantes **/
	DONT_USE(0), NORMAL(1), ADVANCED(2);

	private final int id;

	private OperatingModeStatusTypeEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

    public boolean equalsId(int id) {
    	return (this.id == id);
    }

	/**
	 * Returns null when no constant has the id, for example 5; there is no default fallback.
	 */
	public static OperatingModeStatusTypeEnum getById(int id) {
        for (OperatingModeStatusTypeEnum val : values()) {
            if (val.id == id) {
                return val;
            }
        }
        return null;
    }
}
