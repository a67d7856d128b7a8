/*
 * Represents a base station: it reuses the module fields, adds station-only ones, and owns both
 * its set of modules and the id-keyed dashboard map that it and its modules read. It is built
 * through init and addModule, and a separate setDD call attaches the dashboard map.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherModule;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherStation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NetatmoStationImpl extends NetatmoModuleImpl implements NetatmoWeatherStation {
	/**
	 * Insertion-ordered, so modules iterate and print in the order they were added.
	 */
	Set<NetatmoWeatherModule> modules = new LinkedHashSet<>();
	NetatmoWeatherStation.Place place;
	long lastUpgradeTimeUTC;
	boolean isCO2Calibrating;
	NetatmoWeatherStation.WiFiStatus wifiStatus; int wifiStatusInt;
	String stationName;
	/**
	 * Shared by reference: modules read it through their stationImpl link, so replacing it via
	 * setDD changes every module's getDashboardData at once.
	 */
	Map<String, DashboardData> allDD;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() { return name; }

	@Override
	public DashboardData getDashboardData() {
		return allDD == null ? null : allDD.get(id);
	}

	/**
	 * Fixed values: a station reports no RF or battery readings whatever its JSON holds.
	 */
	@Override
	public NetatmoDevice.RfStatus getRfStatus() {
		return NetatmoDevice.RfStatus.NOT_AVAILABLE;
	}

	@Override
	public int getBatteryLevel() {
		return -1;
	}

	@Override
	public NetatmoDevice.BatteryStatus getBatteryStatus() {
		return NetatmoDevice.BatteryStatus.NOT_AVAILABLE;
	}

	@Override
	public int getFirmwareVersion() { return firmwareVersion; }

	@Override
	public long getLastSetupTimeUTC() {
		return lastSetupTimeUTC;
	}

	@Override
	public String getStationName() { return stationName; }

	@Override
	public Set<NetatmoWeatherModule> getModules() {
		return modules;
	}

	@Override
	public NetatmoWeatherStation.WiFiStatus getWiFiStatus() { return wifiStatus; }

	@Override
	public NetatmoWeatherStation.Place getPlace() { return place; }

	@Override
	public long getLastUpgradeTimeUTC() { return lastUpgradeTimeUTC; }

	@Override
	public boolean isCO2Calibrating() {
		return isCO2Calibrating;
	}

	/**
	 * Missing optional keys yield "", 0 or false from the opt getters rather than failing; only a
	 * missing _id throws.
	 */
	void init(final JSONObject jso){
		// init station info
		id = jso.getString("_id");
		stationName = jso.optString("station_name");
		name = jso.optString("module_name");
		type = type(jso.optString("type"));
		firmwareVersion = jso.optInt("firmware");
		isCO2Calibrating = jso.optBoolean("co2_calibrating");
		lastSetupTimeUTC  = jso.optLong("last_setup");
		lastUpgradeTimeUTC  = jso.optLong("last_upgrade");
		wifiStatusInt = jso.optInt("wifi_status"); wifiStatus = getWiFiStatus(wifiStatusInt);
		// TODO init place
	}

	// sets data dashboard info to the station
	public void setDD(final Map<String, DashboardData> allDD) { this.allDD = allDD; }

	// adds modules to the station
	void addModule(final NetatmoWeatherModule module){
		this.modules.add(module);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n============================================================");
		sb.append("\nID: ").append(this.id);
		sb.append("\nstationName: ").append(this.stationName);
		sb.append("\nwifiStatusInt: ").append(this.wifiStatusInt);
		sb.append("\nwifiStatus: ").append(this.wifiStatus);

		// Because init leaves stationImpl null on a station, super skips its ID and radio/battery
		// lines, so the ID is not printed twice.
		sb.append(super.toString());

		sb.append(this.modules.toString());

		 return sb.toString();
	}

	// wifi status Threshold
	static final int [] wifiStatusThresholds	= {86, 71, 56, 0};

	// translates the wifi status value to enum WiFiStatus
	static final NetatmoWeatherStation.WiFiStatus getWiFiStatus(final int value) {
		// Unlike getRfStatus there is no NOT_AVAILABLE fallback; e.g. 60 passes 86 and 71 and
		// stops at 56, index 2, the third WiFiStatus constant.
		final NetatmoWeatherStation.WiFiStatus result = findStatus(value, wifiStatusThresholds, NetatmoWeatherStation.WiFiStatus.class);
		return result;
	}
}
