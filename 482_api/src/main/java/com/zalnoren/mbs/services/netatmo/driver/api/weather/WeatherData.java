/*
 * Adds weather reading kinds to the basic dashboard data types.
 */
package com.zalnoren.mbs.services.netatmo.driver.api.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;

public interface WeatherData extends DashboardData {

	enum WeatherDataType implements DataType {

		CO2,

		Humidity,
		
		min_temp,
		
		max_temp,
		
		Rain,

		sum_rain_24,

		sum_rain_1,

		WindAngle,

		WindStrength,

		GustAngle,

		GustStrength,
		
		time_utc;

		/**
		 * Tries BasicDataType, then WeatherDataType: "Speed" gives the basic constant, "CO2" the
		 * weather one, and an unknown name throws IllegalArgumentException.
		 */
		public static DataType value(String type) {
			DataType result;
			try {
				result = BasicDataType.valueOf(type);
			} catch (IllegalArgumentException e) {
				result = WeatherDataType.valueOf(type);
			}
			return result;
		}
	}
}
