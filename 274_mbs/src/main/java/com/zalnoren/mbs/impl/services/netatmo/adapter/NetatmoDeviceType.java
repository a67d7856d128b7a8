package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.impl.services.netatmo.adapter.items.AirPressureImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.BatteryLevelImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.CO2SensorImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.GustAngleImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.GustStrengthImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.HumiditySensorImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.NetatmoConnectItemImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.NoiseSensorImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.RainSensor1hImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.RainSensor24hImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.RainSensorImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.RfStatusImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.TemperatureSensorImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.TimeUTCImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.WiFiStatusImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.WindAngleImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.items.WindSpeedImpl;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherDevice;

/**
 * This class recognize the Netatmo device capabilities and converts them to DA device classes. 
 *
 */
public enum NetatmoDeviceType implements NetatmoDevice.DeviceType {
	/** 
	 * The additional root element in order to have a device that will be seen in the framework web interface.
	 * With this method the Adapter can be seen in the web interface.
	 */
	NETATMO_CONNECT;
	
	/**
	 * Retrieves the DeviceClass implementation class array for the given Netatmo device capability. 
	 * 
	 * @param type The Netatmo device capability.
	 * @return The array of class implementing the DeviceClass. 
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends NetatmoDcoSpiImpl>[] items(NetatmoDevice.DeviceType type) {
		// A null type, as children receive, gets no capability classes.
		if (type == null) {
			return null; 
		}
		Class<? extends NetatmoDcoSpiImpl>[] result = null;
		if (type instanceof NetatmoWeatherDevice.WeatherDeviceType) {
			switch ((NetatmoWeatherDevice.WeatherDeviceType)type) {
				// Only the station reports WiFi and has no battery; INDOOR, OUTDOOR, RAIN_GAUGE
				// and WIND_GAUGE report battery and radio status instead.
				case STATION: result = new Class[] { 
									TemperatureSensorImpl.class,
									HumiditySensorImpl.class,
									CO2SensorImpl.class,
									AirPressureImpl.class,
									NoiseSensorImpl.class,
									
									TimeUTCImpl.class,
									WiFiStatusImpl.class};
								break;
				case INDOOR: result = new Class[] { 
									TemperatureSensorImpl.class,
									HumiditySensorImpl.class,
									CO2SensorImpl.class,
									
									BatteryLevelImpl.class,
									TimeUTCImpl.class,
									RfStatusImpl.class};
								break;
				case OUTDOOR: result = new Class[] { 
									TemperatureSensorImpl.class,
									HumiditySensorImpl.class,
									BatteryLevelImpl.class,
									
									TimeUTCImpl.class,
									RfStatusImpl.class};
								break;
				case RAIN_GAUGE: result = new Class[] { 
									RainSensorImpl.class,
									RainSensor1hImpl.class,
									RainSensor24hImpl.class,
									BatteryLevelImpl.class,
								
									TimeUTCImpl.class,
									RfStatusImpl.class};
								break;
				case WIND_GAUGE: result = new Class[] {
									WindSpeedImpl.class,
									WindAngleImpl.class,
									GustStrengthImpl.class,
									GustAngleImpl.class,
									BatteryLevelImpl.class,
									
									TimeUTCImpl.class,
									RfStatusImpl.class};
								break;
			}
		} else if (type == NETATMO_CONNECT) {
			result = new Class[] {
					NetatmoConnectItemImpl.class
			};
		}
		return result;
	}
}
