package com.zalnoren.mbs.services.netatmo.driver.api;

import com.zalnoren.mbs.services.units.Quantity;

import java.util.Set;

/**
 * Values of one update keyed by data type; getValue takes a type from getDataTypes, and for other
 * types the result is not fixed here.
 */
public interface DashboardData {

	interface DataType {

		String name();
	}

	enum BasicDataType implements DataType {

		Temperature,

		Speed,

		Pressure,

		Noise,

		Angle,

		Time
	}

	Set<DataType> getDataTypes();

	Quantity<?> getValue(DataType dataType);

	/**
	 * 
	 * @return Time of last update in Unix time UTC
	 */
	long getTimeUTC();

}
