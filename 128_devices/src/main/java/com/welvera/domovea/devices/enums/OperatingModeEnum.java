/*
 * Lists four operating modes, each with a numeric id and a display name, and getById turns an id
 * back into a constant.
 */
package com.welvera.domovea.devices.enums;

public enum OperatingModeEnum {
	/** Constantes **/	
	COMFORT(1, "Comfort"), STANDBY(2, "Economic"), ECONOMY(3, "Night"), PROTECTION(4, "Protection");
	
	private int id;
	private String name;
	
	private OperatingModeEnum(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getId() {
		return this.id;
	}
	
	/**
	 * Returns the string passed to the constructor, which can differ from name(); for STANDBY it
	 * is "Economic".
	 */
	public String getName() {
		return this.name;
	}
	
	public boolean equalsId(int id) {
    	return (this.id == id);
    }

	/**
	 * Scans values() in order and stops at the first match. An id outside 1 to 4, for example 0,
	 * returns null.
	 */
	public static OperatingModeEnum getById(int id) {
        OperatingModeEnum result = null;
        for (OperatingModeEnum val : values()) {
            if (val.id == id) {
                result = val;
                break;
            }
        }
        return result;
    }
}
