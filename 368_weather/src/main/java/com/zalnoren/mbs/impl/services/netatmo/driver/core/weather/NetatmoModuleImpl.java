/*
 * Holds one weather module's identity, radio, battery and firmware fields, filled once by init
 * from a device JSON object and linked to its parent station. Raw integer readings become enums by
 * scanning descending threshold tables in findStatus, and getBatteryStatus picks a battery table
 * for each device type. Dashboard readings are not stored here but looked up by module id in the
 * map the parent station holds, so init and the station's setDD must both have run before
 * getDashboardData returns data.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherModule;

import org.json.JSONObject;

public class NetatmoModuleImpl implements NetatmoWeatherModule {
	String			id, name;
	DashboardData	dashboardData;
	public String getId() {
		return id;
	}

	@Override
	public String getStationId() {
		// stationImpl is assigned only in init, so this needs init to have run first.
		return stationImpl.getId();
	}

	int				batteryLevel	= -1;

	@Override
	public String getName() { return name; }

	@Override
	public DashboardData getDashboardData() {
		// Reads the parent station's shared map by this module's id; null until the station's
		// setDD has supplied a map, or when the map has no entry for the id.
		return stationImpl.allDD == null ? null : stationImpl.allDD.get(id);
	}

	private int				rfStatusInt		= -1;
	@Override
	public NetatmoDevice.RfStatus getRfStatus() {
		return rfStatus;
	}

	@Override
	public int getBatteryLevel() {
		return batteryLevel;
	}

	private int				batteryStatusInt	= -1;
	NetatmoDevice.BatteryStatus	batteryStatus		= NetatmoDevice.BatteryStatus.NOT_AVAILABLE;

	@Override
	public NetatmoDevice.BatteryStatus getBatteryStatus() {
		return batteryStatus;
	}

	@Override
	public int getFirmwareVersion() { return firmwareVersion; }

	@Override
	public long getLastSetupTimeUTC() {
		return lastSetupTimeUTC;
	}NetatmoDevice.RfStatus rfStatus = NetatmoDevice.RfStatus.NOT_AVAILABLE;int firmwareVersion;
	long lastSetupTimeUTC;
	private NetatmoStationImpl stationImpl;
	NetatmoDevice.DeviceType type;

	@Override
	public NetatmoDevice.DeviceType getType() {
		return type;
	}

	void init(
			final JSONObject jso,
			final NetatmoStationImpl stationImpl) {
		this.stationImpl = stationImpl;
		// BEGIN initializing from JSON object
		id = jso.getString("_id");
		name = jso.optString("module_name");
		type = type(jso.optString("type"));
		// optInt yields 0 for a missing key, and 0 passes 90 and 61 and stops at the final 0, so a
		// missing rf_status maps to the third RfStatus constant rather than NOT_AVAILABLE.
		rfStatusInt = jso.optInt("rf_status"); rfStatus = getRfStatus(rfStatusInt);
		firmwareVersion = jso.optInt("firmware");
		// type must be set first because the battery table depends on it; types other than the
		// four listed, such as STATION and OTHER, end as NOT_AVAILABLE.
		batteryStatusInt = jso.optInt("battery_vp"); batteryStatus = getBatteryStatus(batteryStatusInt, type);
		batteryLevel = jso.optInt("battery_percent");
		lastSetupTimeUTC  = jso.optLong("last_setup");
		// END initializing from JSON object
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Without a linked station, including a station object printing itself through super, the
		// ID and radio/battery lines are skipped.
		if (this.stationImpl != null) {
			sb.append("\n============================================================");
			sb.append("\nID: ").append(this.id);
		}
		sb.append("\nmoduleName: ").append(this.name);
		sb.append("\ntype: ").append(this.type);
		if (this.stationImpl != null) {
			sb.append("\nrfStatusInt: ").append(this.rfStatusInt);
			sb.append("\nrfStatus: ").append(this.rfStatus);
			sb.append("\nbatteryStatusInt: ").append(this.batteryStatusInt);
			sb.append("\nbatteryStatus: ").append(this.batteryStatus);
			sb.append("\nbatteryLevel: ").append(this.batteryLevel);
		}
		sb.append("\nfirmwareVersion: ").append(this.firmwareVersion);
		sb.append("\nlastSetupTimeUTC: ").append(this.lastSetupTimeUTC);

		DashboardData dd = getDashboardData();
		if (dd != null) {
			sb.append(dd.toString());
		}

		 return sb.toString();
	}

	// battery value Threshold
	// different device types have different battery thresholds
	static final int [] indoorBatteryThresholds 			= {6000, 5640, 5280, 4920, 4560, 0};
	/**
	 * Each table is read top-down and index i pairs with the i-th constant of the target enum, so
	 * values must stay descending and end in 0.
	 */
	static final int [] outdoorAndRainBatteryThresholds 	= {6000, 5500, 5000, 4500, 4000, 0};
	static final int [] windBatteryThresholds 				= {6000, 5590, 5180, 4770, 4360, 0};

	// RF status value Threshold
	static final int [] rfStatusThresholds					= {90, 61, 0};

	// translates the battery value to enum BatteryStatus based on device type
	static final NetatmoDevice.BatteryStatus getBatteryStatus(int value,
			NetatmoDevice.DeviceType type) {
		NetatmoDevice.BatteryStatus result = null;
		// The cast holds for every value type() produces, since it returns only WeatherDeviceType
		// constants.
		switch((NetatmoWeatherDevice.WeatherDeviceType)type) {
		case INDOOR:
			result = findStatus(value, indoorBatteryThresholds, NetatmoDevice.BatteryStatus.class);
			break;
		case OUTDOOR:
		case RAIN_GAUGE:
			result = findStatus(value, outdoorAndRainBatteryThresholds, NetatmoDevice.BatteryStatus.class);
			break;
		case WIND_GAUGE:
			result = findStatus(value, windBatteryThresholds, NetatmoDevice.BatteryStatus.class);
			break;
		default:
			// if this is new value we could not determine the result here
		}
		return result!=null ? result : NetatmoDevice.BatteryStatus.NOT_AVAILABLE;
	}

	// translates the rf status value to enum RfStatus
	static final NetatmoDevice.RfStatus getRfStatus(int value) {
		NetatmoDevice.RfStatus result = findStatus(value, rfStatusThresholds, NetatmoDevice.RfStatus.class);
		return result!=null ? result : NetatmoDevice.RfStatus.NOT_AVAILABLE;
	}

	// finds the status in according to the threshold
	static final <E extends Enum<E>, T> T findStatus(final int value, final int[] threshold, Class<E> enumClass){
		T result = null;
		final E[] enumConstants = enumClass.getEnumConstants();
		if(enumConstants != null && threshold != null){
			final int len = Math.max(threshold.length, enumConstants.length);
			for (int i = 0; i < len; i++) {
				if(value >= threshold[i]){
					// The cast is unchecked: callers must assign the result to the same enum type
					// they pass as enumClass.
					result = (T)enumConstants[i];
					break;
				}
			}
		}
		return result;
	}

	// translates the string value of type to enum DeviceType
	static final NetatmoDevice.DeviceType type(String netatmoType) {
		NetatmoWeatherDevice.WeatherDeviceType result;
		// init passes optString's result, which is "" for a missing type, so that case lands in
		// OTHER rather than failing the switch.
		switch(netatmoType) {
		case "NAMain":
			result = NetatmoWeatherDevice.WeatherDeviceType.STATION;
			break;
		case "NAModule4":
			result = NetatmoWeatherDevice.WeatherDeviceType.INDOOR;
			break;
		case "NAModule1":
			result = NetatmoWeatherDevice.WeatherDeviceType.OUTDOOR;
			break;
		case "NAModule3":
			result = NetatmoWeatherDevice.WeatherDeviceType.RAIN_GAUGE;
			break;
		case "NAModule2":
			result = NetatmoWeatherDevice.WeatherDeviceType.WIND_GAUGE;
			break;
		default:
			// unknown device types are reported as OTHER
			result = NetatmoWeatherDevice.WeatherDeviceType.OTHER;
			break;
		}
		return result;
	}
}
