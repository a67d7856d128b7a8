/*
 * Describes one Netatmo device by id, name, type and dashboard readings, plus radio, battery,
 * firmware and setup-time details. DeviceType is an interface so each device family can supply its
 * own enum.
 */
package com.zalnoren.mbs.services.netatmo.driver.api;

public interface NetatmoDevice {

	interface DeviceType {

		String name();

	}

	enum RfStatus {

		LOW,

		MEDIUM,

		HIGH,

		NOT_AVAILABLE;
	}

	enum BatteryStatus {

		MAX, 
		
		FULL, 
		
		HIGH, 
		
		MEDIUM, 
		
		LOW, 
		
		VERY_LOW, 
		
		NOT_AVAILABLE;
	}

	String getId();

	String getName();

	DeviceType getType();

	DashboardData getDashboardData();

	// Not defined in the module dashboard structure

	RfStatus getRfStatus();

	int getBatteryLevel();

	BatteryStatus getBatteryStatus();

	int getFirmwareVersion();

	long getLastSetupTimeUTC();

}
