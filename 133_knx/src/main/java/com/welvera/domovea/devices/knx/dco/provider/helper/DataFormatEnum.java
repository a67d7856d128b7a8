/*
 * Maps numeric data-format codes to the KNX datapoint type names they use. valueOf(int) finds a
 * constant from its code, and the getters return the code and the type name.
 */
package com.welvera.domovea.devices.knx.dco.provider.helper;

public enum DataFormatEnum {

	ENERGY (0, "DPST-13-10"), 
	POWER (1, "DPST-14-56"), 
	TARIFF_ENERGY (2, "DPST-235-1"), 
	VOLUME (3, "DPST-14-76"), 
	VOLUME_FLOW (4, "DPST-14-77"), 
	/**
	 * No constant uses code 5, so valueOf(5) returns null.
	 */
	TEMPERATURE (6, "DPST-9-1"), 
	COST (7, "DPT-12"), 
	PERCENT (8, "DPST-8-10");

	private int value;
	private String datapointTypeName;

	private DataFormatEnum(int value, String datapointTypeName) {
		this.value = value;
		this.datapointTypeName = datapointTypeName;
	}

	/**
	 * Looks through the constants in declared order and returns the one whose code matches, or
	 * null when none does.
	 */
	public static DataFormatEnum valueOf(int value) {
		for (DataFormatEnum dataFormat : values()) {
			if (dataFormat.value == value) {
				return dataFormat;
			}
		}
		return null;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public String getDatapointTypeName() {
		return this.datapointTypeName;
	}
}
