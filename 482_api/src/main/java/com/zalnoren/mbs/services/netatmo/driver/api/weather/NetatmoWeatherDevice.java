/*
 * Supplies WeatherDeviceType, the DeviceType enum for the weather devices a getType call can
 * return.
 */
package com.zalnoren.mbs.services.netatmo.driver.api.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;

public interface NetatmoWeatherDevice extends NetatmoDevice {

	enum WeatherDeviceType implements DeviceType {

		STATION,
		
		INDOOR, 
		
		OUTDOOR, 
		
		WIND_GAUGE, 
		
		RAIN_GAUGE, 
		
		OTHER
	}

}
