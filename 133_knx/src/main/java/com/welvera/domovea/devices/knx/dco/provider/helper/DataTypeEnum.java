package com.welvera.domovea.devices.knx.dco.provider.helper;

/**
 * Numeric codes for the kind of value a time slot carries: the meter's index at the end of the
 * period, or what was consumed during it.
 */
public enum DataTypeEnum {

	INDEX(0), CONSUMPTION(1);

	private int value;

	private DataTypeEnum(int dataType) {
		this.value = dataType;
	}

	/**
	 * Returns null when the code is unknown.
	 */
	public static DataTypeEnum valueOf(int value) {
		for (DataTypeEnum dataType : values()) {
			if (dataType.value == value) {
				return dataType;
			}
		}
		return null;
	}

	public int getValue() {
		return this.value;
	}

}
