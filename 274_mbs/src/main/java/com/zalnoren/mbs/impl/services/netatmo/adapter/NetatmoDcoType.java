/*
 * Lists the capability type strings of Netatmo sensors. Each constant carries its external name,
 * and getTypes collects all of them for ProtocolAdapterInfoImpl.getDeviceClassTypes.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter;

/**
 * Types of Netatmo device capabilities.
 */
public enum NetatmoDcoType {
	TEMPERATURE ("temperature"),
	PRESSURE ("pressure"),
	CARBON_DIOXIDE ("carbon-dioxide"),	
	HUMIDITY ("humidity"),
	NOISE ("noise"),

	RAIN ("rain"),
	RAIN1H ("rain1h"),
	RAIN24H ("rain24h"),
	
	WIND_ANGLE ("wind.angle"),
	WIND_SPEED ("wind.speed"),
	
	GUST_ANGLE ("gust.angle"),
	GUST_STRENGTH ("gust.strength"),
	
	BATTERY_LEVEL ("battery.level"),
	TIME_UTC ("time.utc"),
	NETATMO_CONNECT ("netatmo.connect"),
	
	RF_STATUS ("rf.status"),
	WIFI_STATUS ("wifi.status");
	
	private String string;

	private NetatmoDcoType(String string) {
		this.string = string;
	}
	
	public static String[] getTypes() {
		// getEnumConstants returns the constants in declaration order, so the strings keep that
		// order. A new array is built on every call.
		NetatmoDcoType[] classes = NetatmoDcoType.class.getEnumConstants();
		String[] strings = new String[classes.length];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = classes[i].string;
		}
		return strings;
	}

	/**
	 * Returns the string representation of this type.
	 */
	public String string() {
		return string;
	}
}
