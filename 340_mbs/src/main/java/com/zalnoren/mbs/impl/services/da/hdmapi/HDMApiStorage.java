/*
 * Groups HDM API persistence under the root name "HDM_API" by combining device, zone and
 * configuration storages created in the constructor. setDB hands one DB to all three,
 * synchronizeDB passes the device internals to the device storage, and load reads zones and
 * configurations into the managers injected through the two setters. HDMApiManager.init sets those
 * managers, so it must run before load.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.hdmapi.config.ConfigurationStorage;
import com.zalnoren.mbs.impl.services.da.hdmapi.config.HDMApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceStorage;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneStorage;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.ZoneManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.services.db.DB;

import java.util.HashMap;

public class HDMApiStorage implements Storage {

	public final static String ROOT = "HDM_API";

	/**
	 * Null until HDMApiManager.init calls the setter; load passes it to the zone storage.
	 */
	private ZoneManager zoneManager;
	private HDMApiConfigurationManager apiConfigurationManager;

	private HDMApiDeviceStorage deviceStorage;
	private HomeZoneStorage zoneStorage;
	private ConfigurationStorage configurationStorage;

	public HDMApiStorage(DACore da, Object lock) {
		this.deviceStorage = new HDMApiDeviceStorage();
		this.zoneStorage = new HomeZoneStorage(da, lock);
		this.configurationStorage = new ConfigurationStorage(da, lock);
	}

	public void setZoneManager(ZoneManager zoneManager) {
		this.zoneManager = zoneManager;
	}

	public void setApiConfigurationManager(HDMApiConfigurationManager apiConfigurationManager) {
		this.apiConfigurationManager = apiConfigurationManager;
	}

	/**
	 * The same DB instance goes to all three storages.
	 */
	public void setDB(DB db) {
		this.deviceStorage.setDB(db);
		this.zoneStorage.setDB(db);
		this.configurationStorage.setDB(db);
	}

	public String getRoot() {
		return ROOT;
	}

	public void synchronizeDB(HashMap<String, ExternalizableDeviceInternal21> deviceInternals, HashMap<String, ExternalizableHomeDeviceSpi19> deviceSpiInternals) throws Throwable {
		deviceStorage.synchronizeDB(deviceInternals);
	}

	/**
	 * With short-circuit ||, configurations load only when loadZones returns false; the result is
	 * true if either call that ran returned true.
	 */
	public boolean load(DeviceManager deviceManager) {
		return zoneStorage.loadZones(zoneManager)
			|| configurationStorage.loadConfigurations(apiConfigurationManager);
	}

	public HDMApiDeviceStorage getDeviceStorage() {
		return deviceStorage;
	}

	public HomeZoneStorage getZoneStorage() {
		return zoneStorage;
	}

	public ConfigurationStorage getConfigurationStorage() {
		return configurationStorage;
	}

}
