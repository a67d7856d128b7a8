/*
 * Key suffixes for measured values (temperature, humidity, carbon dioxide, pressure, noise) and
 * device status (battery level, UTC time, radio and Wi-Fi status), held as constants in a class
 * that cannot be instantiated.
 */
package com.welvera.domovea.devices.constants;

public class NetatmoConstants {

	private NetatmoConstants() {	
	}
	
	public static final String SUFFIX_TEMPERATURE_KEY = "temperature" ;
	public static final String SUFFIX_HUMIDITY_KEY = "humidity" ;
	public static final String SUFFIX_CARBON_DIOXIDE_KEY = "carbon-dioxide" ;
	public static final String SUFFIX_PRESSURE_KEY = "pressure" ;
	public static final String SUFFIX_BATTERY_LEVEL_KEY = "battery.level" ;
	public static final String SUFFIX_TIME_UTC_KEY = "time.utc" ;
	public static final String SUFFIX_RF_STATUS_KEY = "rf.status" ;
	public static final String SUFFIX_WIFI_STATUS_KEY = "wifi.status" ;
	public static final String SUFFIX_NOISE_KEY = "noise" ;
}
