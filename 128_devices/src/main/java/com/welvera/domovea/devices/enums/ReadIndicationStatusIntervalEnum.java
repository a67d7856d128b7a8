/*
 * Lists the allowed intervals for reading an indication status, each stored in milliseconds. The
 * values 0 and -1 are the two entries that are not positive durations.
 */
package com.welvera.domovea.devices.enums;

public enum ReadIndicationStatusIntervalEnum {
	/**
	 * Each interval is a count of minutes times 60000, so INTERVAL_5_MINUTES holds 300000 ms and
	 * INTERVAL_2_HOURS holds 7200000 ms.
	 */
	ONLY_AT_CONNEXION(0L), INTERVAL_1_MINUTE(60000L), INTERVAL_2_MINUTES(60000L * 2), INTERVAL_3_MINUTES(60000L * 3), INTERVAL_5_MINUTES(60000L * 5), INTERVAL_10_MINUTES(
		60000L * 10), INTERVAL_15_MINUTES(60000L * 15), INTERVAL_30_MINUTES(60000L * 30), INTERVAL_45_MINUTES(60000L * 45), INTERVAL_1_HOUR(60000L * 60), INTERVAL_2_HOURS(60000L
		* 120), INTERVAL_3_HOURS(60000L * 180), INTERVAL_5_HOURS(60000L * 300), INTERVAL_12_HOURS(60000L * 720), INTERVAL_24_HOURS(60000L * 1440), NEVER(-1L);

	private long intervalInMillis;

	private ReadIndicationStatusIntervalEnum(long intervalInMillis) {
		this.intervalInMillis = intervalInMillis;
	}

	public long getIntervalInMillis() {
		return intervalInMillis;
	}
	
	/**
	 * Requires an exact millisecond match. Any value not listed, for example 90000, falls back to
	 * ONLY_AT_CONNEXION instead of returning null.
	 */
	public static ReadIndicationStatusIntervalEnum getValueFromLong(long pInterval) {
		for (ReadIndicationStatusIntervalEnum val : values()) {
			if(val.getIntervalInMillis() == pInterval) {
				return val;
			}
		}
		
		return ReadIndicationStatusIntervalEnum.ONLY_AT_CONNEXION;
	}
}
