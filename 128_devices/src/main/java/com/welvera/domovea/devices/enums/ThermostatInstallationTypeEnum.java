/*
 * Lists the thermostat installation types with ids 1 to 3 and a flag each for heating and cooling.
 * Only HEATING_AND_COOLING sets both flags.
 */
package com.welvera.domovea.devices.enums;

public enum ThermostatInstallationTypeEnum {
	/**
	 * Callers can test the heating and cooling flags instead of comparing against individual
	 * constants.
	 */
	ONLY_HEATING(1, true, false), ONLY_COOLING(2, false, true), HEATING_AND_COOLING(3, true, true);

	private final int id;
	private boolean isHeatingAvailable;
	private boolean isCoolingAvailable;

	private ThermostatInstallationTypeEnum(int id, boolean isHeatingAvailable, boolean isCoolingAvailable) {
		this.id = id;
		this.isHeatingAvailable = isHeatingAvailable;
		this.isCoolingAvailable = isCoolingAvailable;
	}

	public int getId() {
		return id;
	}

	public boolean isHeatingAvailable() {
		return isHeatingAvailable;
	}

	public boolean isCoolingAvailable() {
		return isCoolingAvailable;
	}

    public boolean equalsId(int id) {
    	return (this.id == id);
    }

	/**
	 * Returns null for an id outside 1 to 3, such as 0, so callers must check before reading the
	 * flags.
	 */
	public static ThermostatInstallationTypeEnum getById(int id) {
        for (ThermostatInstallationTypeEnum val : values()) {
            if (val.id == id) {
                return val;
            }
        }
        return null;
    }
}
