/*
 * Extends a weather device with station-level data: a station name, the set of its modules, WiFi
 * status, place with city, time zone and coordinates, last upgrade time and a CO2 calibration
 * flag.
 */
package com.zalnoren.mbs.services.netatmo.driver.api.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;

import java.util.Set;

public interface NetatmoWeatherStation extends NetatmoWeatherDevice {
	
	interface Place {
		
		String getCity();
		
		String getCountry();
		
		String getTimeZone();
		
		GeoLocation getGeoLocation();
	}
	
	interface GeoLocation {
		double latitude();
		double longitude();
	}
	
	enum WiFiStatus {
		
		BAD, 
		
		AVERAGE, 
		
		GOOD, 
		
		VERY_GOOD, 
		
		NOT_AVAILABLE
	}

	String getStationName();

	Set<NetatmoWeatherModule> getModules();

	// Not defined in the station dashboard structure

	WiFiStatus getWiFiStatus();

	Place getPlace();

	long getLastUpgradeTimeUTC();

	boolean isCO2Calibrating();
	
	/**
	 * Redeclares getType with the same return type inherited from NetatmoDevice.
	 */
	NetatmoDevice.DeviceType getType();

}
