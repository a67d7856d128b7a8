/*
 * Maps numeric period codes, from 0 for HOUR to 6 for YEAR, to constants.
 */
package com.welvera.domovea.devices.knx.dco.provider.helper;

public enum DataPeriodEnum {

	HOUR(0), DAY(1), WEEK(2), MONTH(3), QUARTER(4), HALF_YEAR(5), YEAR(6);

	private int value;

	private DataPeriodEnum(int dataPeriod) {
		this.value = dataPeriod;
	}

	/**
	 * Scans the constants in order, for example valueOf(3) gives MONTH. Any code outside 0 to 6
	 * gives null.
	 */
	public static DataPeriodEnum valueOf(int value) {
		for (DataPeriodEnum dataPeriod : values()) {
			if (dataPeriod.value == value) {
				return dataPeriod;
			}
		}
		return null;
	}
	
	public int getValue() {
		return this.value;
	}

}
