/*
 * A weather device that also reports the id of its station.
 */
package com.zalnoren.mbs.services.netatmo.driver.api.weather;

public interface NetatmoWeatherModule extends NetatmoWeatherDevice {

	String getStationId();

}
